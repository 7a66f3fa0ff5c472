/*
 * Runs an in-game shop in which each purchase calls SmsSender.send and grants its reward only when
 * that call reports success; most paths then save through GameSaver and confirm with
 * GameScreen.showMessage, while a failed send shows a failure text instead. show pushes the
 * current screen state and switches to state 84. keyPressed then moves the highlight or buys the
 * highlighted entry, and paint draws the list centred with a five-step opening animation.
 * activateOnce, buyAnnihilate, buySpiritStones and reviveParty are separate purchase paths, and
 * every request code ends with the shared channelCode. All state is static, so every caller shares
 * one selection, one equipment choice and one reviving fighter.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ShopMenu {
    // 商城
    private static int activationIndex = 0;
    /**
     * Holds the fighter passed to reviveParty only while that call runs; both outcomes reset it to
     * null.
     */
    static Fighter revivingFighter = null;
    /**
     * Appended after the two-character code of every request, so "##06" is sent as "##0601".
     */
    private static String channelCode = "01";
    static String[] textLines;
    static String[] codeLines;
    static String message;
    static boolean messageShown;
    static boolean active = false;
    /**
     * Index into menuItems of the highlighted entry; keyPressed wraps it at both ends and show
     * resets it to 0.
     */
    private static int selection = 0;
    static int choice = -1;
    static boolean visible;
    /**
     * Seven entries whose order must match cases 0 to 6 of buy, because keyPressed passes
     * selection straight in as the item number.
     */
    private static String[] menuItems = {"\u5151\u6362\u7075\u77f3", "\u5956\u52b1\u7ffb\u500d", "\u7b49\u7ea7\u63d0\u5347",
            "\u9876\u7ea7\u88c5\u5907", "\u5fa1\u846b\u98de\u884c", "\u8d2d\u4e70\u4ed9\u7389",
            "\u83b7\u5f97\u6280\u80fd\u70b9"};
    static boolean waiting;
    /**
     * Set by a successful buyAnnihilate and never cleared in this class.
     */
    static boolean annihilateUsed = false;
    static boolean notified;
    /**
     * Gate for case 3 of buy: while false, buy opens item selection instead of sending; a
     * successful equipment purchase clears it again.
     */
    static boolean equipmentChosen = false;
    /**
     * Row of the sets table used in case 3; any value outside 0 to 2 makes buy return without
     * sending or showing anything.
     */
    static int equipmentSet = 0;

    /**
     * Looks up a saved flag under configSuffix + "jqid" + activationIndex; if it reads "true",
     * activation completes at once with no request sent. Otherwise it sends, and only on success
     * stores the flag, advances the index, saves and finishes with true; a failed send finishes
     * with false. Every path ends in finishActivation with the game's stored return state, index
     * and mode.
     */
    static void activateOnce(GameScreen game, int slot) {
        String value;
        // The null test comes before equals, so a missing saved value skips straight to sending
        // instead of throwing.
        if ((value = GameUtil.readSavedString(new StringBuffer().append(MainCanvas.configSuffix).append("jqid")
                .append(activationIndex).toString())) != null && value.equals("true")) {
            game.finishActivation(game.returnState, game.returnIndex, GameScreen.returnMode, true);
            return;
        }
        boolean sent;
        if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                "\u53d1\u9001\u4fe1\u606f\u6c38\u4e45\u6fc0\u6d3b\u6e38\u620f\uff0c", slot, 0, MainCanvas.configSuffix,
                new StringBuffer().append("##01").append(channelCode).toString())) {
            GameScreen.dataChanged = true;
            // Built exactly like the lookup key above, so a later read with the same
            // activationIndex finds this flag.
            String key = new StringBuffer().append(MainCanvas.configSuffix).append("jqid").append(activationIndex).toString();
            String flag = "true";
            // remember the activation in its own record store
            try {
                RecordStore store;
                // The store is opened with create set to true, and its record count decides below
                // whether to add or overwrite.
                int numRecords = (store = RecordStore.openRecordStore(key, true)).getNumRecords();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream dataStream;
                (dataStream = new DataOutputStream(stream)).writeUTF(flag);
                byte[] bytes = stream.toByteArray();
                dataStream.close();
                stream.close();
                // An empty store gets its first record; otherwise record 1 is overwritten, so the
                // store keeps a single flag record instead of growing.
                if (numRecords == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {}
            // Reached even when the record-store write threw, because the catch above is empty;
            // the index still advances and the game is still saved.
            activationIndex++;
            new GameSaver(game, GameScreen.canvas).saveGame(true);
            game.finishActivation(game.returnState, game.returnIndex, GameScreen.returnMode, true);
            return;
        }
        game.finishActivation(game.returnState, game.returnIndex, GameScreen.returnMode, false);
    }

    /**
     * Dispatches on the menu index, one case per menuItems entry, each with its own request code
     * and reward. Some cases check a precondition first and only show a message; an index outside
     * 0 to 6 returns without doing anything.
     */
    final void buy(int item, GameScreen game) {
        boolean sent;
        switch (item) {
            case 0:
                if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet, "\u5151\u63624000\u7075\u77f3\uff0c", 2, 0,
                        MainCanvas.configSuffix, new StringBuffer().append("##06").append(channelCode).toString())) {
                    GameScreen.spiritStones += 4000L;
                    new GameSaver(game, GameScreen.canvas).saveGame(false);
                    GameScreen.showMessage("\u589e\u52a04000\u7075\u77f3\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5", null);
                    return;
                }
                GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                return;
            case 1:
                // A multiplier of 2 or more counts as already enabled, so nothing is sent; a
                // successful send adds one, for example taking 1 to 2.
                if (GameScreen.rewardMultiplier >= 2) {
                    GameScreen.showMessage("\u5956\u52b1\u7ffb\u500d\u5df2\u7ecf\u5f00\u901a\uff0c\u65e0\u9700\u5f00\u901a\uff01",
                            null);
                    return;
                }
                if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                        "\u5f00\u542f\u6218\u6597\u80dc\u5229\u540e\u83b7\u5f97\u7684\u7ecf\u9a8c\u7ffb2\u500d\uff0c\u7075\u77f32\u500d\uff0c\u4fee\u4e3a2\u500d\uff0c",
                        2, 0, MainCanvas.configSuffix, new StringBuffer().append("##13").append(channelCode).toString())) {
                    GameScreen.rewardMultiplier++;
                    new GameSaver(game, GameScreen.canvas).saveGame(false);
                    GameScreen.showMessage("\u5df2\u7ecf\u5f00\u542f\u6218\u6597\u80dc\u5229\u540e\u83b7\u5f97\u7684\u7ecf\u9a8c\u7ffb2\u500d\uff0c\u7075\u77f32\u500d\uff0c\u4fee\u4e3a2\u500d\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5",
                            null);
                    return;
                }
                GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                return;
            case 2:
                // At the level cap, the message is shown and levelUpOffered is cleared with no
                // request sent.
                if (game.isLevelCapped()) {
                    GameScreen.showMessage("\u7b49\u7ea7\u5230\u8fbe\u4e0a\u9650\uff01", null);
                    GameScreen.levelUpOffered = false;
                    return;
                }
                if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                        "\u5168\u90e8\u6218\u58eb\u7b49\u7ea7\u63d0\u53473\u7ea7\uff0c", 2, 0,
                        MainCanvas.configSuffix, new StringBuffer().append("##15").append(channelCode).toString())) {
                    // Three consecutive calls; the cap is tested only once, above, and not between
                    // these calls.
                    game.levelUpAll();
                    game.levelUpAll();
                    game.levelUpAll();
                    new GameSaver(game, GameScreen.canvas).saveGame(false);
                    GameScreen.showMessage("\u7b49\u7ea7\u5df2\u7ecf\u5168\u90e8\u63d0\u5347\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5",
                            null);
                    return;
                }
                GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                return;
            case 3: {
                // item ids of the three equipment sets
                int[][] sets = {{118, 205, 305, 405}, {120, 207, 307, 407}, {119, 206, 306, 406}};
                // With no set chosen, item selection is opened with a null item and buy returns;
                // the purchase proceeds only on a later call made while equipmentChosen is true.
                if (!equipmentChosen) {
                    game.selectItem((Item) null);
                    return;
                }
                String offer;
                String done;
                switch (equipmentSet) {
                    case 0:
                        offer = "\u83b7\u5f97\u8d75\u900d\u9065\u6781\u54c1\u88c5\u5907\u4e00\u5957\uff0c";
                        done = "\u83b7\u5f97\u4e86\u8d75\u900d\u9065\u6781\u54c1\u88c5\u5907\u4e00\u5957! \u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5";
                        break;
                    case 1:
                        offer = "\u83b7\u5f97\u767d\u8bed\u5ae3\u6781\u54c1\u88c5\u5907\u4e00\u5957\uff0c";
                        done = "\u83b7\u5f97\u4e86\u767d\u8bed\u5ae3\u6781\u54c1\u88c5\u5907\u4e00\u5957! \u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5";
                        break;
                    case 2:
                        offer = "\u83b7\u5f97\u6797\u601d\u96e8\u6781\u54c1\u88c5\u5907\u4e00\u5957\uff0c";
                        done = "\u83b7\u5f97\u4e86\u6797\u601d\u96e8\u6781\u54c1\u88c5\u5907\u4e00\u5957! \u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5";
                        break;
                    default:
                        return;
                }
                // All three sets share the request code "##04"; only the offer and confirmation
                // texts differ.
                if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet, offer, 2, 0, MainCanvas.configSuffix,
                        new StringBuffer().append("##04").append(channelCode).toString())) {
                    // The bound comes from sets[0], which works because every row holds four ids;
                    // the game is saved after each added item, so one purchase saves four times.
                    for (int index = 0; index < sets[0].length; index++) {
                        game.addItem(game.createItem(sets[equipmentSet][index]));
                        new GameSaver(game, GameScreen.canvas).saveGame(false);
                    }
                    GameScreen.showMessage(done, null);
                    // Clearing the choice means the next case-3 purchase must pick a set again.
                    equipmentChosen = false;
                    return;
                }
                GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                return;
            }
            case 4:
                // If either knowsFlight or flightUnlocked is true, nothing is sent and only the
                // message after this block is shown.
                if (!game.knowsFlight() && !game.flightUnlocked) {
                    if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                            "\u5f00\u542f\u5fa1\u846b\u98de\u884c\u529f\u80fd\uff0c", 2, 0, MainCanvas.configSuffix,
                            new StringBuffer().append("##21").append(channelCode).toString())) {
                        GameScreen.flightCount++;
                        game.flightUnlocked = true;
                        game.addItem(game.createItem(608));
                        new GameSaver(game, GameScreen.canvas).saveGame(false);
                        GameScreen.showMessage("\u5df2\u7ecf\u6210\u529f\u5f00\u542f\u5fa1\u846b\u98de\u884c\u529f\u80fd\uff0c\u63099\u952e\u53ef\u4ee5\u4f7f\u7528\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5",
                                null);
                        GameScreen.dataChanged = true;
                        return;
                    }
                    GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                    return;
                }
                GameScreen.showMessage("\u5df2\u7ecf\u5b66\u4f1a\u5fa1\u846b\u98de\u884c\uff01\u65e0\u9700\u91cd\u590d\u5b66\u4e60,\u63099\u952e\u4f7f\u7528\uff01",
                        null);
                return;
            case 5:
                if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                        "\u83b7\u5f97\u4e09\u5757\u4ed9\u9636\u5149\u8292\u4ed9\u7389\uff0c", 2,
                        0, MainCanvas.configSuffix, new StringBuffer().append("##03").append(channelCode).toString())) {
                    // One created item is passed to addItem three times instead of creating three
                    // separate items.
                    Item jade = game.createItem(503);
                    game.addItem(jade);
                    game.addItem(jade);
                    game.addItem(jade);
                    new GameSaver(game, GameScreen.canvas).saveGame(false);
                    GameScreen.showMessage("\u83b7\u5f97\u4e86\u4e09\u5757\u4ed9\u9636\u5149\u8292\u4ed9\u7389! \u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5",
                            null);
                    return;
                }
                GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                return;
            case 6:
                if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                        "\u6bcf\u4e2a\u89d2\u8272\u83b7\u5f97\u4e09\u70b9\u6280\u80fd\u5f3a\u5316\u70b9\u6570\uff0c",
                        2, 0, MainCanvas.configSuffix, new StringBuffer().append("##17").append(channelCode).toString())) {
                    game.addSkillPoints();
                    new GameSaver(game, GameScreen.canvas).saveGame(false);
                    GameScreen.showMessage("\u6bcf\u4e2a\u89d2\u8272\u83b7\u5f97\u4e86\u4e09\u70b9\u6280\u80fd\u5f3a\u5316\u70b9\u6570! \u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5",
                            null);
                    return;
                }
                GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
                return;
            default:
                return;
        }
    }

    /**
     * Key -7 leaves the shop by decrementing actionCount and popping the state stack; -6, -5 and
     * the digit key 5 (code 53) buy the highlighted entry; -2 or 8 (56) moves down and -1 or 2
     * (50) moves up. For example, with 7 entries, moving down from index 6 wraps to 0 and moving
     * up from 0 wraps to 6.
     */
    final void keyPressed(int keyCode, GameScreen game) {
        switch (keyCode) {
            case -7:
                game.actionCount--;
                GameScreen.popState();
                return;
            case -6:
            case -5:
            case 53:
                buy(selection, game);
                break;
            case -2:
            case 56:
                if (++selection >= menuItems.length) {
                    selection = 0;
                }
                break;
            case -1:
            case 50:
                if (--selection < 0) {
                    selection = menuItems.length - 1;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Draws the previous screen, if one is stored, behind a centred list whose size follows
     * cursorStep, then advances the animation by one step per paint.
     */
    static void paint(Graphics graphics, GameScreen game) {
        if (game.background != null) {
            game.drawBackground(graphics);
        }
        int lineHeight = MainCanvas.defaultFont.getHeight();
        // The width is measured from the same text as menuItems[1], plus 60 pixels, and is used
        // for every entry.
        int menuWidth = MainCanvas.defaultFont.stringWidth("\u5956\u52b1\u7ffb\u500d") + 60;
        int menuHeight;
        // at most two thirds of the screen height
        if ((menuHeight = menuItems.length * lineHeight + 10) > MainCanvas.screenHeight / 3 << 1) {
            menuHeight = MainCanvas.screenHeight / 3 << 1;
        }
        // Subtraction binds before the shift, so this is (screenWidth - menuWidth) / 2, which
        // centres the list; the next line centres it vertically the same way.
        int left = MainCanvas.screenWidth - menuWidth >> 1;
        int top = MainCanvas.screenHeight - menuHeight >> 1;
        // the menu grows in five steps while it opens
        game.drawMenuList(graphics, menuItems, left + (menuWidth - menuWidth * GameScreen.cursorStep / 5) / 2,
                top + (menuHeight - menuHeight * GameScreen.cursorStep / 5) / 2, menuWidth * GameScreen.cursorStep / 5,
                menuHeight * GameScreen.cursorStep / 5, selection);
        // show starts the step at 1, so the first frame is drawn at one fifth of full size around
        // the centre and the fifth frame onward at full size; the step stops at 5.
        if (GameScreen.cursorStep < 5) {
            GameScreen.cursorStep++;
        }
        GameScreen.drawArrows(graphics, true, true);
    }

    /**
     * On success, sets annihilateUsed, adds 1500 spirit stones and starts the battle screen's
     * animation, without saving here. On failure, decrements actionCount and shows the failure
     * text.
     */
    static void buyAnnihilate(GameScreen game) {
        boolean sent;
        if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                "\u654c\u4eba\u592a\u96be\u5bf9\u4ed8\u4e86\uff1f\u8bd5\u8bd5\u770b\u300a\u706d\u300b\uff0c\u77ac\u95f4\u6d88\u706d\u6240\u6709\u654c\u4eba\uff0c\u8fd8\u80fd\u989d\u5916\u83b7\u5f971500\u7075\u77f3\u7684\u5956\u52b1\uff01",
                2, 0, MainCanvas.configSuffix, new StringBuffer().append("##20").append(channelCode).toString())) {
            annihilateUsed = true;
            GameScreen.spiritStones += 1500L;
            game.getBattleScreen().showAnimation();
            return;
        }
        game.actionCount--;
        GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
    }

    public static void show() {
        String entry = new StringBuffer().append("").append(GameScreen.screenState).append("@0").toString();
        GameScreen.stateStack.addElement(entry);
        GameScreen.instance.background = entry;
        GameScreen.screenState = 84;
        selection = 0;
        GameScreen.cursorStep = 1;
    }

    /**
     * Grants the same 4000 stones with the same "##06" code as case 0 of buy, but with different
     * texts, and a failed send here also decrements actionCount.
     */
    public static void buySpiritStones(GameScreen game) {
        boolean sent;
        if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                "\u7075\u77f3\u4e0d\u591f\uff0c\u5151\u63624000\u7075\u77f3\uff0c", 2, 0, MainCanvas.configSuffix,
                new StringBuffer().append("##06").append(channelCode).toString())) {
            GameScreen.spiritStones += 4000L;
            new GameSaver(game, GameScreen.canvas).saveGame(false);
            GameScreen.showMessage("\u7075\u77f3\u5df2\u7ecf\u589e\u52a0\uff0c\u8c22\u8c22\uff01\u81ea\u52a8\u4fdd\u5b58\u5b8c\u6bd5",
                    null);
            GameScreen.dataChanged = true;
            return;
        }
        game.actionCount--;
        GameScreen.showMessage("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d1\u9001\u3002", null);
    }

    /**
     * On success, every party member is restored to full hp and mana, with status effects, target
     * and animation counter cleared and slide offset zeroed, and deadCount is reset. On failure,
     * only the passed fighter goes through Fighter.die. revivingFighter refers to the passed
     * fighter while the call runs.
     */
    public static void reviveParty(GameScreen game, Fighter fighter) {
        ShopMenu.revivingFighter = fighter;
        boolean sent;
        if (sent = SmsSender.send(GameScreen.canvas.midlet.display, GameScreen.canvas.midlet,
                new StringBuffer().append(game.nameOf(fighter, true))
                .append("\u6211\u65b9\u5168\u5458\u5df2\u7ecf\u9635\u4ea1\uff0c\u539f\u5730\u590d\u6d3b\u751f\u547d\u5168\u6ee1\uff0c")
                .toString(), 2, 0, MainCanvas.configSuffix, new StringBuffer().append("##02").append(channelCode).toString())) {
            // The counter is a byte, so this loop suits parties of fewer than 128 members.
            for (byte index = 0; index < game.partyUnits.size(); index++) {
                Fighter member;
                (member = (Fighter) game.partyUnits.elementAt(index)).alive = true;
                member.hp = member.baseHp;
                member.mana = member.maxMana;
                member.statusEffects.removeAllElements();
                member.targetId = 0;
                member.animCounter = 0;
                Fighter.reset(member);
                // allySlideX may be shorter than the party, so only members with a matching slot
                // have their offset reset.
                if (index < game.allySlideX.length) {
                    game.allySlideX[index] = 0;
                }
                // Runs once per member, but it sets canMove on the passed fighter, not on the
                // member being revived.
                ShopMenu.revivingFighter.canMove = true;
                // One message is shown per revived member, naming that member.
                GameScreen.showMessage(new StringBuffer().append(game.nameOf(member, true)).append("\u5df2\u7ecf\u590d\u6d3b").toString(), null);
            }
            // Reset only after the loop has revived every member.
            game.deadCount = 0;
            ShopMenu.revivingFighter = null;
            return;
        }
        Fighter.die(ShopMenu.revivingFighter);
        ShopMenu.revivingFighter = null;
    }
}
