/*
 * Draws and drives a status panel for one Fighter, and onKey runs a small state machine held in
 * tab. paint shows two layers of 16 pixel skill icons at the screen's slot positions, then the
 * selected skill's name, cost and a self-scrolling description. Tabs 0 and 1 cycle through views 0
 * to 3, and tab 1 also moves a cursor over the active skill slots. Tabs 2, 3 and 7 are handed to
 * the screen, tab 8 scrolls the wrapped description lines, and tab 9 is an unequip or discard menu
 * for one item. The wrapped lines and scroll position are static, so every panel shares them, and
 * hero must be set before paint, update or onKey run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel
{
    /**
     * Description text split into display lines by paintDescription; the scroll keys of tabs 8 and
     * 9 wrap scroll over its length.
     */
    static String lines[] = null;
    /**
     * Index of the first line drawn; paintDescription sets it back to 0 each time it runs.
     */
    static int scroll = 0;
    private GameScreen         game;
    /**
     * Fighter whose skills and equipment are shown; it is set from outside and cleared by release.
     */
    Fighter hero = null; 
    /**
     * View state read by onKey: 0 and 1 step through 0 to 3 with wrap-around, 8 is the description
     * view, 9 is the item action menu, and 2, 3 and 7 are forwarded to GameScreen.keyPanel.
     */
    int               tab = 0;
    /**
     * Animation whose frame count drives update and which is passed to showMessage; release frees
     * it only when game.enemies is null.
     */
    Animation info = null;
    /**
     * Equipment item the tab 9 menu acts on; reset clears it.
     */
    Item bag = null;
    /**
     * Option texts of the tab 9 menu, which onKey matches by their exact strings.
     */
    String[] labels = null;
    /**
     * Selection among the hero's active skill slots in tab 1; it goes back to 0 whenever the view
     * changes.
     */
    int            cursor;
    /**
     * Selected entry of labels, wrapping at both ends.
     */
    int            itemIndex;
//--------------StatusPanel-------------------
    public StatusPanel(GameScreen game)
    {
        int[][] slotPositions = new int[][]
        {
            {
                33, 5
            },
            {
                59, 25
            },
            {
                49, 55
            },
            {
                16, 55
            },
            {
                6, 25
            }
        };
        this.cursor = 0;
        String[] itemNames = 
        {
            "纯阳宗", "灵宝宗", "太一宗", "方寸宗", "天心宗"
        };
        String[] itemDescs = 
        {
            "气血+150，内力+60", "力量+80，智慧+80", "耐力+100，智慧+100", "敏捷+20", "潜力+40"
        };
        this.itemIndex = 0;
        int[] itemCounts = new int[]
        {
            3, 4, 5, 7, 6
        };
        this.game = game;
    }

//--------------update--------------------
    final void update()
    {
       
            // Advances the hero's frame once every 4 ticks and wraps at the frame count of set 0
            // of info; tick 37 with 3 frames gives 37 / 4 = 9, and 9 % 3 = 0.
            hero.actionFrame = (GameScreen.frameTick / 4)  % Animation.getFrameCount(this.info,0);

    }

//-----------release---------------------------
    final void release()
    {
        // The info animation is freed only when game.enemies is null; the hero reference and item
        // data are released in every case.
        if (game.enemies == null)
        {
            Animation.clear(this.info);
            this.info = null;
        }
        this.hero = null;
        Item.dispose();
        System.gc();
    }

//-------------paint----------------------------
    final void paint(Graphics g)
    {
        int saveColor = g.getColor();

        // Text drawn during this paint uses the bitmap font; the flag is switched back and the
        // colour restored at the end.
        MainCanvas.useBitmapFont = true;

        g.setColor(0xFF, 0xFF, 0xFF);

        // 绘制技能栏图标
        int skillCount = this.hero.skillSlots.length;

            // The first pass draws skillSlotsAlt icons from panelImg and the second draws
            // skillSlots icons from battleBackground at the same positions, so where both are set
            // the second lands on top. Both passes take skillSlots.length as the slot count.
            for (int i = 0; i < skillCount; i++)
            {
                // skillSlotsAlt[i][0] 是效果值，-1表示空
                if (this.hero.skillSlotsAlt[i][0] != -1)
                {
                    int effectVal = this.hero.skillSlotsAlt[i][0];
                    int frame = SkillAnim.getImageId(effectVal, game);
                    // The frame number picks a 16 by 16 cell in a sheet GameScreen.sheetCols cells
                    // wide; with 8 columns, frame 19 is column 3, row 2, so the source is x 48, y
                    // 32.
                    int imgX = (frame % GameScreen.sheetCols) << 4;
                    int imgY = (frame / GameScreen.sheetCols) << 4;
                    // Icons sit 1 pixel right of and 2 pixels below the slot's stored position.
                    GameUtil.drawClippedImage(g, game.panelImg, imgX, imgY, 16, 16, 0, game.slotPositions[i][0] + 1, game.slotPositions[i][1] + 2, 0);
                }
            }
            for (int i = 0; i < skillCount; i++)
            {
                // skillSlots[i][0] 是效果值，-1表示空
                if (this.hero.skillSlots[i][0] != -1)
                {
                    int effectVal = this.hero.skillSlots[i][0];
                    int frame = SkillAnim.getImageId(effectVal, game);
                    int imgX = (frame % GameScreen.sheetCols) << 4;
                    int imgY = (frame / GameScreen.sheetCols) << 4;
                    GameUtil.drawClippedImage(g, game.battleBackground, imgX, imgY, 16, 16, 0, game.slotPositions[i][0] + 1, game.slotPositions[i][1] + 2, 0);
                }
            }
        // 绘制当前选中物品的属性信息
        int effectVal = this.hero.skillSlots[game.cursorIndex][0];
        int spiritCost = this.hero.skillSlots[game.cursorIndex][1];
        // Text is shown only when there are slots, the screen cursor lies within them and the
        // selected slot is not -1; otherwise the no-skill text is drawn.
        if (skillCount > 0 && game.cursorIndex < skillCount && effectVal != -1)
        {
            String attrText;
            // Effect values 15 to 19 are labelled passive and show no cost; any other value shows
            // the cost SkillAnim.getManaCost derives from the effect and the slot's second value.
            if (effectVal >= 15 && effectVal <= 19)
            {
                String labelType = SkillAnim.getName(effectVal, game);
                attrText = labelType + " 被动技能 ";
            }
            else
            {
                String labelType = SkillAnim.getName(effectVal, game);
                int labelCost = SkillAnim.getManaCost(effectVal, game,spiritCost);
                attrText = labelType + " 消耗 " + labelCost;
            }
            g.setColor(0xFF, 0xFF, 0xFF);
            String spiritText = String.valueOf(spiritCost);
            int shadowColor = 0xA8F9FD;
            int outlineColor = 0x085965;
            BitmapFont.drawOutlinedText(g, attrText, GameScreen.panelX + 13, GameScreen.panelY + 130, shadowColor, outlineColor);
            // The raw second slot value is printed on its own at the right end of the same line.
            BitmapFont.drawOutlinedText(g, spiritText, GameScreen.panelX + 154, GameScreen.panelY + 130, shadowColor, outlineColor);
            // The description is drawn last, inside its own clip, as part of this paint.
            this.paintDescription(g,effectVal,spiritCost);
        }else{
            BitmapFont.drawColoredText(g, "无特技", GameScreen.panelX + 73, GameScreen.panelY + 147, 0xA8F9FD);
        }

        MainCanvas.useBitmapFont = false;
        g.setColor(saveColor);
    }

 //----------paintDescription-------------

    private void paintDescription(Graphics g,int effectVal,int spiritCost)
    {
        // 计算行高
        int lineGap = 3;
        // Each line takes the bitmap font height plus a 3 pixel gap; a 12 pixel font gives 15.
        int lineHeight = BitmapFont.getFontHeight() + lineGap;

        // 描述文字
        int saveColor = g.getColor();
        g.setColor(0);
        String description = SkillAnim.getDesc(effectVal,game,spiritCost);

        // 计算可用宽度和换行
        int maxWidth = 150;
        MainCanvas canvas = GameScreen.canvas;
        // Wraps to 150 pixels and stores the result in the shared lines field, which the scroll
        // keys in onKey read.
        lines = GameUtil.wrapText(description, maxWidth, 1);
        // 初始化滚动状态
        scroll = 0;
        int count = lines.length;
        int areaX = GameScreen.panelX + 12;
        int areaY = GameScreen.panelY + 143;
        int areaW = 154;
        int areaH = 36;
        // Only a 154 by 36 window is visible, so text pushed above or below it by pressCount is
        // cut off.
        g.setClip(areaX, areaY, areaW, areaH);
        for (int i = 0; i < count; ++i)
        {
            if (scroll + i < lines.length)
            {
                MainCanvas canvas1 = GameScreen.canvas;
                // Every line is shifted up by game.pressCount pixels, which makes the text crawl
                // up one pixel per paint.
                GameUtil.drawShadowText(g, lines[scroll + i], GameScreen.panelX + 12, (GameScreen.panelY + 143) - game.pressCount + i * lineHeight, MainCanvas.defaultFont);
            }
        }
        game.pressCount += 1;
        // Once the text has moved past its full height, it restarts at -36, which puts the first
        // line at the bottom edge of the 36 pixel window; with 3 lines of 15 pixels, the reset
        // happens when pressCount reaches 46.
        if (game.pressCount > count * lineHeight)
        {
            game.pressCount = -36;
        }
        // Restores a full-screen clip so later drawing is not confined to the description box.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(saveColor);
    }

//--------------onKey----------------------------------------------------

    final void onKey(int keyCode)
    {
        // Dispatches on the current view first, so the same key may change view, move a cursor or
        // scroll, depending on tab.
        switch (this.tab)
        {
            case 0:
                switch (keyCode)
                {
                    // Codes -6 and -5 and 53, the digit 5 key, end the selection on the screen.
                    case -6:
                    case -5:
                    case 53:
                        this.game.endSelection();
                        break;
                    // In view 0 the digit 6 and 8 keys and their negative pairs go to the next
                    // view, wrapping from 3 to 0, and the cursor restarts at 0.
                    case -4:
                    case 56:
                    case -2:
                    case 54:
                        ++this.tab;
                        if (this.tab >= 4)
                        {
                            this.tab = 0;
                        }
                        this.cursor = 0;
                        break;
                    // The digit 2 and 4 keys and their pairs go to the previous view, wrapping
                    // from 0 to 3.
                    case -3:
                    case 50:
                    case -1:
                    case 52:
                        --this.tab;
                        if (this.tab < 0)
                        {
                            this.tab = 3;
                        }
                        this.cursor = 0;
                        break;
                    case -7:
                        this.game.endSelection();
                }
                break;
            case 1:
                // Counts the non-empty skill slots; both cursor movement and entry to the
                // description view depend on it.
                int count = GameScreen.countActive(this.hero.skillSlots);
                switch (keyCode)
                {
                    case -6:
                    case -5:
                    case 53:
                        // With no active slot the confirm keys leave the panel; otherwise they
                        // open the description view in tab 8.
                        if (count <= 0)
                        {
                            this.game.endSelection();
                        }
                        else
                        {
                            this.tab = 8;
                            StatusPanel.lines = null;
                        }
                        break;
                    case -4:
                    case 54:
                        ++this.tab;
                        if (this.tab >= 4)
                        {
                            this.tab = 0;
                        }
                        this.cursor = 0;
                        break;
                    case -3:
                    case 52:
                        --this.tab;
                        if (this.tab < 0)
                        {
                            this.tab = 3;
                        }
                        this.cursor = 0;
                        break;
                    // Here digits 8 and 2 move the skill cursor instead of changing views; with 4
                    // active slots, down from 3 gives 0 and up from 0 gives 3.
                    case -2:
                    case 56:
                        if (count != 0)
                        {
                            this.cursor++;
                            if (this.cursor >= count)
                            {
                                this.cursor = 0;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (count != 0)
                        {
                            --this.cursor;
                            if (this.cursor < 0)
                            {
                                this.cursor = count - 1;
                            }
                        }
                        break;
                    case -7:
                        this.game.endSelection();
                        break;
                }

                break;
            case 2:
            case 3:
            case 7:
                // These views are handled by the screen, and this method returns without changing
                // any state of its own.
                this.game.keyPanel(keyCode);
                return;
            case 8:
            {

                switch (keyCode)
                {
                    case -5:
                    case 53:
                    case -7:
                    case -6:
                        // Any confirm or soft code leaves the description view and returns to view
                        // 1.
                        this.tab = 1;
                        StatusPanel.lines = null;
                    break;
                    case -3:
                    case 52:
                        // Left steps back one line and wraps to the last; with 3 lines, 0 becomes
                        // 2.
                        if (--StatusPanel.scroll >= 0)
                        {
                            break;
                        }
                        StatusPanel.scroll = StatusPanel.lines.length - 1;
                        break;
                    case -4:
                    case 54:

                        // Right steps forward and wraps past the end; with 3 lines, 2 becomes 0.
                        if (++StatusPanel.scroll < StatusPanel.lines.length)
                        {
                            break;
                        }
                        StatusPanel.scroll = 0;
                        break;

                }
                return;
            }
            case 9:
            {
                switch (keyCode)
                {
                    case -6:
                    case -5:
                    case 53:
                    // The confirm keys act on the highlighted label; a label that matches none of
                    // the three texts falls through to the break and does nothing.
                    int index = this.itemIndex;
                    String str = this.labels[index];
                    // The back option only closes the menu.
                    if (str.equals("返回"))
                    {
                        this.reset();
                        return;
                        
                    }
                    if (str.equals("卸下装备"))
                    {
                        // Unequipping takes two presses: the first, with no confirmation pending,
                        // asks the question and returns; a later press arriving with
                        // GameScreen.confirmPending set clears the flag and carries it out.
                        if (!GameScreen.confirmPending)
                        {
                            GameScreen.showConfirm("是否确定卸下 "+ Item.getName(this.bag,this.bag.id, game)+" ?");
                            return;
                         
                        }
                        GameScreen.confirmPending = false;
                        // The item's group decides which gear entry is emptied; weapons use the
                        // separate weapon field instead.
                        int item_slot = Item.getGroup(this.bag.id, game);
                        if (Item.isWeapon(this.bag.id, game))
                        {
                            this.hero.weapon = null;
                         
                        }
                        else
                        {
                            int idx = Fighter.indexOfKind(this.hero, item_slot);
                            this.hero.gear[idx] = null;
                        }
                        // Group 7 items also get applyCardEffect called with no card and false
                        // before applyEffects recomputes the hero.
                        if (item_slot == 7)
                        {
                            GameScreen.applyCardEffect(this.hero, null, false);
                        }
                        Fighter.applyEffects(this.hero);
                        // The item goes back into the inventory list for its group; this has to
                        // come before reset, which sets bag to null.
                        Vector list = GameScreen.getItemList(Item.getGroup(this.bag.id, game));
                        list.addElement(this.bag);
                        this.reset();
                        // The confirmation message is shown with the info animation after the menu
                        // has already switched back to view 2.
                        this.game.showMessage("已经卸下放回行囊", this.info);
                        
                        return;
                        
                    }
                    if (str.equals("丢弃装备"))
                    {
                        // Discarding follows the same two-press confirmation and slot clearing as
                        // unequipping, but the item is never added to an inventory list.
                        if (!GameScreen.confirmPending)
                        {
                            GameScreen.showConfirm("是否确定丢弃 "+ Item.getName(this.bag,this.bag.id, game)+" ?");
                            return;
                        
                        }
                        GameScreen.confirmPending = false;
                        int item_slot = Item.getGroup(this.bag.id, game);
                        if (Item.isWeapon(this.bag.id, game))
                        {
                            this.hero.weapon = null;
                        
                        }
                        else
                        {
                            int idx = Fighter.indexOfKind(this.hero, item_slot);
                            this.hero.gear[idx] = null;
                        }
                        if (item_slot == 7)
                        {
                            GameScreen.applyCardEffect(this.hero, null, false);
                        }
                        Fighter.applyEffects(this.hero);
                        this.reset();
                        this.game.showMessage("已经丢弃", this.info);
                        return;
                    }
                    break;
                    case -7:
                        // Code -7 leaves the menu without acting.
                        reset();
                        break;
                    case -3:
                    case 52:
                        // Left and right scroll the shared description lines with the same wrap
                        // rules as view 8.
                        if (--StatusPanel.scroll >= 0)
                        {
                            break;
                        }
                        StatusPanel.scroll = StatusPanel.lines.length - 1;
                        break;
                    case -4:
                    case 54:
                        if (++StatusPanel.scroll < StatusPanel.lines.length)
                        {
                            break;
                        }
                        StatusPanel.scroll = 0;
                        break;
                    case -1:
                    case 50:
                        // The digit 2 and 8 keys move through the options with wrap-around; with 3
                        // options, up from 0 gives 2.
                        this.itemIndex--;
                        if (this.itemIndex < 0)
                        {
                            this.itemIndex = this.labels.length - 1;
                        
                        }
                        return;
                    case 56:
                    case -2:
                        this.itemIndex++;
                        if (this.itemIndex >= this.labels.length)
                        {
                            this.itemIndex = 0;
                        
                        }
                        return;
                }

                return;
            }
        }
    
    }
    /**
     * Closes the item menu: drops its labels, item and wrapped text, and returns to view 2.
     */
    private void reset()
    {
        this.labels = null;
        this.bag = null;
        StatusPanel.lines = null;
        this.tab = 2;
    }
}
