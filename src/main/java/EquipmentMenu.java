// 装备菜单的滚动偏移
public final class EquipmentMenu {
    /**
     * Static, so one column offset is shared; starts at zero.
     */
    static int columnOffset = 0;
    /**
     * Row offset, shared the same way.
     */
    static int rowOffset = 0;
}
