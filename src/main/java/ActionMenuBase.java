// 战斗中覆盖整个画面的菜单；instance 不为 null 时战斗不画背景图
public class ActionMenuBase {
    static ActionMenuBase instance = null;
}
