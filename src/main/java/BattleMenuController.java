/**
 * Drives the battle HUD and menus of a territory and continent map game. On each frame, tick
 * counts down the timers, sets button and panel visibility for pp.screen, and then calls
 * updateActionSequence. That method plays the message chosen by pp.messageState, either as a
 * blinking main label (HUD 171) or as a ticker label (HUD 170) scrolled left until its text has
 * passed. refreshMenu rebuilds the title, body, slider and statistics widgets for the current
 * screen, and onKeyPressed moves between screens and edits pp.moveAmount on the two slider
 * screens. The fields are shared across these calls: each place that starts a message pairs the
 * new pp.messageState with a setActionState call that loads its timers, and pendingText holds the
 * built text until the message ends.
 */
public final class BattleMenuController
{
    /**
     * Milliseconds left before screen 4 starts message state 4 on its own; tick counts it down and
     * the end of that message restores 6000.
     */
    public int idleTimer           = 6000;
    /**
     * Same countdown for screen 12, which at zero starts message state 16; the end of that ticker
     * puts it back to 5000.
     */
    public int attackTimer         = 5000;
    /**
     * Countdown for a human player on screens 21 and 36; at zero it makes tick start message state
     * 6 or 7.
     */
    public int holdTimer           = 7000;
    /**
     * Second, longer countdown on the same screens; either timer reaching zero triggers, and both
     * are reset then.
     */
    public int longTimer           = 20000;
    /**
     * Text of the running message, built once while it is null and reused on later calls so the
     * ticker is not rebuilt each frame; message ends and some setActionState states set it back to
     * null.
     */
    public Text pendingText;
    /**
     * Milliseconds left in the current message; updateActionSequence subtracts deltaMs each call
     * and runs the finishing branch once it is no longer positive.
     */
    public int stepTimer;
    /**
     * Milliseconds before the next blink toggle of the main label; starts at 250 and is reloaded
     * with 100 after each toggle.
     */
    public int subTimer;
    /**
     * Blink toggles still to do; once zero, the label is kept visible for the rest of stepTimer.
     */
    public int repeatsLeft;
    /**
     * Current x position of the ticker label; starts at MSG_SCROLL_START and moves left each call.
     */
    public short scrollOffset;
    /**
     * Negative pixel width of the ticker text; the scroll ends once scrollOffset is at or below
     * it, which is when the text's right edge has passed x 0.
     */
    public short lastScrollLimit;
    /**
     * Chooses which group setItemButtons shows when switched on: 0 the menu group at index 7, 1
     * the one at index 8, 2 the one at index 9; refreshMenu sets it per screen.
     */
    public byte menuVariant        = 0;
    /**
     * Counts down by deltaMs each tick with no lower clamp; onKeyPressed sets 300 when leaving
     * screen 13 and reset sets 0.
     */
    public int delayTimer;
    /**
     * Set by tick on screen 23 at the same moment it clears pp.rollPending.
     */
    public boolean pausedFlag;
    /**
     * Frames of random dice faces left on screen 24; refreshMenu loads 10 and tick takes one per
     * call.
     */
    public int diceRollTicks;
    /**
     * Arrow highlight handshake for the slider screens: onKeyPressed stores 1 for the left arrow
     * or 3 for the right, tick flips it negative on the next call, and on the call after that it
     * greys both arrows and stores 0.
     */
    public int highlightState;
    /**
     * State of menu panel 6: 2 once showFightMenu has enlarged it, 0 after setTargetPanel(false)
     * shrank it, and 1 or -1 only in passing while opening or closing.
     */
    public int phase;
    /**
     * When set, the next tick switches to screen 1 and clears it.
     */
    public boolean releasePending;
    /**
     * When set, the next tick commits persistence and sets releasePending, so the switch to screen
     * 1 comes one tick after the commit.
     */
    public boolean resumePending;
    /**
     * When set, setAttackButton keeps bar panel 5 visible on screens outside its exception list,
     * and tick on screen 23 keeps the item groups closed.
     */
    public boolean skipHighlight;
    /**
     * Countdown on screen 24; screen 42 starts only after it and diceRollTicks have both run out.
     */
    public int flashCount;
    /**
     * Card index that message state 14 turns into a territory name through pp.getCardTerritory.
     */
    public int tradedCardIndex;
    /**
     * Count of consecutive repeat events for the slider step keys; handleRepeatInput acts only
     * from the second one on.
     */
    public int repeatCount;
    /**
     * Body text area at HUD index 159; refreshMenu fetches it again on every call.
     */
    public TextArea descriptionBox;

    /**
     * Opens panel 6 at 204 by 204 and marks phase 2 so that setItemButtons does not open it again.
     * Auto mode is left first if it is on, since setRunButton and updateActionSequence both behave
     * differently while it is set.
     */
    private void showFightMenu()
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final Widget menu = Panel.asPanel(pp.getMenuLayout().get(6));
        if (pp.autoMode)
            pp.setAutoMode(false);
        phase = 2;
        menu.setSize((short) 204, (short) 204);
    }

    /**
     * Both branches size panel 6 to zero. Only closing also sets phase to 0, which lets a later
     * setItemButtons(true) open the panel again through showFightMenu.
     */
    private void setTargetPanel(boolean open)
    {
        final Widget menu = Panel.asPanel(Engine.getInstance().getBattleState().getMenuLayout().get(6));
        if (open)
        {
            menu.setSize((short) 0, (short) 0);
        }
        else
        {
            phase = 0;
            menu.setSize((short) 0, (short) 0);
        }
    }

    /**
     * Sets the four HUD controls in one call, in the order run, items, skill, attack; each setter
     * still applies its own overrides, such as auto mode or skipHighlight.
     */
    private void applyButtonStates(boolean runOn, boolean itemsOn, boolean skillOn, boolean fightOn)
    {
        setRunButton(runOn);
        setItemButtons(itemsOn);
        setSkillButton(skillOn);
        setAttackButton(fightOn);
    }

    /**
     * Toggle at HUD index 7; in auto mode it is hidden whatever the caller asks.
     */
    private void setRunButton(boolean on)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final Layout ui = pp.getHudLayout();
        if (pp.autoMode)
            on = false;
        final Toggle menu = Toggle.asToggle(ui.get(7));
        menu.setVisible(on);
    }

    /**
     * Opens or closes panel 6 and shows at most one item group, chosen by menuVariant.
     */
    private void setItemButtons(boolean on)
    {
        // When opening below phase 2, showFightMenu enlarges panel 6; from phase 2 on the panel is
        // already open and only the groups are updated.
        if (on)
        {
            if (phase < 2)
            {
                phase = 1;
                showFightMenu();
            }
        }
        else if (phase != 0)
        {
            // Closing an open panel: phase passes through -1, hideAllMenus shrinks panel 6 and
            // sets phase 0, and the return skips the group updates below, so the groups keep their
            // last visibility.
            phase = -1;
            hideAllMenus();
            return;
        }
        // Reached when opening, or when closing with phase already 0. Every item group is hidden
        // first, group 4 is shown, and HUD group 188 is shown exactly when the items are off.
        final BattleState pp = Engine.getInstance().getBattleState();
        final Layout ui  = pp.getMenuLayout();
        final Layout ui2 = pp.getHudLayout();
        final Widget itemGroup  = Panel.asPanel(ui.get(7));
        itemGroup.setVisible(false);
        final Widget cardGroup = Panel.asPanel(ui.get(8));
        cardGroup.setVisible(false);
        final Widget trampGroup = Panel.asPanel(ui.get(4));
        trampGroup.setVisible(true);
        final Widget attackGroup = Panel.asPanel(ui.get(9));
        final Widget specialGroup = Panel.asPanel(ui2.get(188));
        specialGroup.setVisible(!on);
        attackGroup.setVisible(false);
        // Only the group matching menuVariant follows the on flag; a menuVariant outside 0 to 2
        // leaves all three hidden.
        if (menuVariant == 0)
            itemGroup.setVisible(on);
        else if (menuVariant == 1)
            cardGroup.setVisible(on);
        else if (menuVariant == 2)
            attackGroup.setVisible(on);
    }

    /**
     * Shows or hides menu group 12, the same panel that showArmiesToPlace hides when no
     * reinforcements remain.
     */
    private static void setSkillButton(boolean on)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final Layout ui = pp.getMenuLayout();
        final Widget group = Panel.asPanel(ui.get(12));
        group.setVisible(on);
    }

    /**
     * Puts msg into the main HUD label 171 and hides the ticker 170, unless a timed message is
     * using those labels or the current player is computer controlled.
     */
    public final void showMessage(Text msg)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final byte mode = pp.messageState;
        // Message states 1, 2, 4, 5, 14, 15 and 16 are skipped because updateActionSequence writes
        // labels 171 and 170 while they run.
        switch (mode)
        {
            case 1:
            case 2:
            case 4:
            case 16:
            case 5:
            case 14:
            case 15:
                return;
        }
        if (pp.getCurrentPlayer().cpu)
            return;
        final Layout ui   = pp.getHudLayout();
        final Label label = Label.asLabel(ui.get(171));
        final Label ticker = Label.asLabel(ui.get(170));
        ticker.setVisible(false);
        // A null msg still hides the ticker but leaves the old label text in place.
        if (msg != null)
            label.setText(msg);
    }

    /**
     * Makes menu panel 5 and HUD labels 172 and 173 visible, and sets 173 to new Text(textId);
     * reset calls it with 0.
     */
    public final void showDialog(int textId)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final Layout uiGroup = pp.getHudLayout();
        final Widget toggleGroup = Panel.asPanel(pp.getMenuLayout().get(5));
        if (!toggleGroup.visible)
            toggleGroup.setVisible(true);
        final Label  label  = Label.asLabel(uiGroup.get(173));
        final Widget label2 = Label.asLabel(uiGroup.get(172));
        Text msg = new Text(textId);
        label2.setVisible(true);
        label.setVisible(true);
        label.setText(msg);
    }

    /**
     * Writes pp.getTerritoryCount for the current player into HUD label 128; refreshMenu and reset
     * both call it.
     */
    private void showTerritoryCount()
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final Layout ui    = pp.getHudLayout();
        final Label label = Label.asLabel(ui.get(128));
        Text msg = new Text(pp.getTerritoryCount(pp.currentPlayer));
        label.setText(msg);
        label.setVisible(true);
    }

    /**
     * Shows or hides menu panel 5.
     */
    private void setAttackButton(boolean on)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final Layout ui    = pp.getMenuLayout();
        final Widget barGroup = Panel.asPanel(ui.get(5));
        final byte menuMode = pp.screen;
        // With skipHighlight set, the panel is forced visible on every screen except 21, 30, 31,
        // 53, 54, 40, 41 and 10, where the caller's value applies.
        if (skipHighlight && menuMode != 21
            && menuMode != 30
            && menuMode != 31
            && menuMode != 53
            && menuMode != 54
            && menuMode != 40
            && menuMode != 41
            && menuMode != 10)
        {
            barGroup.setVisible(true);
            return;
        }
        barGroup.setVisible(on);
    }

    /**
     * Loads the timers for the next message and hides both message labels; callers set
     * pp.messageState next to this call, and a state value outside 0 to 5 only hides the labels.
     */
    public final void setActionState(byte state)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final Layout ui = pp.getHudLayout();
        final Label label = Label.asLabel(ui.get(171));
        final Label label2 = Label.asLabel(ui.get(170));
        label.setVisible(false);
        label2.setVisible(false);
        // State 0 is the blink timing: 2000 ms in all, the first toggle after 250 ms, then up to
        // three toggles 100 ms apart. With deltaMs 50, the toggles come on the 6th, 9th and 12th
        // calls.
        if (state == 0)
        {
            stepTimer     = 2000;
            subTimer      = 250;
            repeatsLeft = 3;
            pendingText = null;
        }
        else if (state == 1)
        {
            // State 1 gives 6000 ms; pendingText is cleared only for a human player, so a computer
            // player's text built earlier is kept.
            stepTimer     = 6000;
            if (!pp.getCurrentPlayer().cpu)
                pendingText = null;
        }
        else if (state == 2 || state == 3 || state == 4 || state == 5)
        {
            // States 2 to 5 share 15000 ms, a ceiling for ticker messages, which also end as soon
            // as their text has scrolled past; only state 3 clears pendingText.
            if (state == 3)
                pendingText = null;
            stepTimer     = 15000;
        }
    }

    public final void resetIdleTimer()
    {
        // Restarts the screen 4 countdown at 6000 ms.
        idleTimer = 6000;
    }

    /**
     * Colours the player swatch, recentres the three status labels around their text, and shows
     * the one that belongs to the current screen.
     */
    public final void refreshStatusPanels()
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final byte menuMode = pp.screen;
        final Layout ui = pp.getHudLayout();
        final int color = pp.getColor(pp.currentPlayer);
        final ImageWidget swatch = ImageWidget.asImageWidget(ui.get(0));
        // The swatch takes the HUD paint at 1 plus the current player's colour index.
        swatch.setPaint(Paint.asPaint(ui.get(1 + color)));
        swatch.setVisible(true);
        // Both buffers are reused for all three labels; every component is written before each
        // apply, so nothing carries over from one label to the next.
        final short[] szBuf  = Vec.create();
        final short[] posBuf = Vec.create();
        // Each label is resized to its text width and shifted left by half the growth to keep its
        // centre: left 50, box width 40 and text width 60 give x 50 - (60 - 40) / 2 = 40 and width
        // 60, with the centre still at 70.
        final Label label1 = Label.asLabel(ui.get(148));
        final short labelW = label1.getTextWidth();
        Vec.setX(labelW, szBuf);
        Vec.setX((short) (label1.left - (labelW - Vec.getX(label1.getSize())) / 2), posBuf);
        Vec.setY(Vec.getY(label1.getPosition()), posBuf);
        Vec.setY(Vec.getY(label1.getSize()), szBuf);
        label1.applySize(szBuf);
        label1.applyPosition(posBuf);
        final Label label2 = Label.asLabel(ui.get(149));
        final short labelW2 = label2.getTextWidth();
        Vec.setX(labelW2, szBuf);
        Vec.setX((short) (label2.left - (labelW2 - Vec.getX(label2.getSize())) / 2), posBuf);
        Vec.setY(Vec.getY(label2.getPosition()), posBuf);
        Vec.setY(Vec.getY(label2.getSize()), szBuf);
        label2.applySize(szBuf);
        label2.applyPosition(posBuf);
        final Label label3 = Label.asLabel(ui.get(150));
        final short labelW3 = label3.getTextWidth();
        Vec.setX(labelW3, szBuf);
        Vec.setX((short) (label3.left - (labelW3 - Vec.getX(label3.getSize())) / 2), posBuf);
        Vec.setY(Vec.getY(label3.getPosition()), posBuf);
        Vec.setY(Vec.getY(label3.getSize()), szBuf);
        label3.applySize(szBuf);
        label3.applyPosition(posBuf);
        // All three are hidden first, so exactly one, or none on unlisted screens, ends up
        // visible.
        label1.setVisible(false);
        label2.setVisible(false);
        label3.setVisible(false);
        switch (menuMode)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                label1.setVisible(true);
                break;
            case 21:
            case 19:
            case 25:
                // On these screens a computer player outside auto mode gets the attack panel
                // shown, with the skipHighlight rule still applied inside setAttackButton.
                if (pp.getCurrentPlayer().cpu && !pp.autoMode)
                    setAttackButton(true);
                label2.setVisible(true);
                break;
            case 23:
            case 24:
            case 30:
            case 40:
            case 41:
                // setAttackButton(false) still leaves the panel visible on screens 23 and 24 when
                // skipHighlight is set, because those two are outside its exception list.
                setAttackButton(false);
                label2.setVisible(true);
                break;
            case 31:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
                label3.setVisible(true);
                break;
            default:
                break;
        }
    }

    public final void resetAttackTimer()
    {
        // Restarts the screen 12 countdown at 5000 ms.
        attackTimer = 5000;
    }

    /**
     * Shows pp.getReinforcements in HUD label 177 and keeps menu group 12 visible only while that
     * count is positive; zero or a negative count hides it after the number has been written.
     */
    public final void showArmiesToPlace()
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final Layout ui    = pp.getHudLayout();
        final Label label = Label.asLabel(ui.get(177));
        final int count   = pp.getReinforcements();
        Text msg = new Text(count);
        label.setText(msg);
        final Widget panel = Panel.asPanel(pp.getMenuLayout().get(12));
        if (count <= 0)
        {
            panel.setVisible(false);
            return;
        }
        panel.setVisible(true);
    }

    public final void resetHoldTimer()
    {
        // Restarts the first screen 21 and 36 countdown at 7000 ms.
        holdTimer = 7000;
    }

    public final void resetLongTimer()
    {
        // Restarts the second screen 21 and 36 countdown at 20000 ms.
        longTimer = 20000;
    }

    /**
     * Plays the message chosen by pp.messageState for one frame of deltaMs milliseconds; tick
     * calls it last, after its timers may have started a message.
     */
    private void updateActionSequence(int deltaMs)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        // In auto mode nothing advances, so stepTimer and the labels stay frozen until auto mode
        // ends.
        if (pp.autoMode)
            return;
        final byte menuMode = pp.screen;
        final Layout ui = pp.getHudLayout();
        final Label label  = Label.asLabel(ui.get(171));
        final Label label2 = Label.asLabel(ui.get(170));
        // Each branch either blinks label 171 using stepTimer, subTimer and repeatsLeft, or
        // scrolls label 170 leftward. Its finishing branch sets pp.messageState to 0 and resumes
        // the board, apart from the exceptions noted in the branches.
        byte subState = pp.messageState;
        // State 1 shows a fixed text on screens 4, 6, 12, 21, 36 and 44 and blinks it; on other
        // screens msg stays null and only the label's current text blinks.
        if (subState == 1)
        {
            Text msg = null;
            if (menuMode == 4)
                msg = Text.asText(ui.get(22));
            else if (menuMode == 6)
                msg = Text.asText(ui.get(25));
            else if (menuMode == 12)
                msg = Text.asText(ui.get(36));
            else if (menuMode == 21)
                msg = Text.asText(ui.get(41));
            else if (menuMode == 36)
                msg = Text.asText(ui.get(60));
            else if (menuMode == 44)
            {
                // The screen 44 text is the player's name, followed by text 100 for a computer
                // player, then text 106.
                final byte playerIdx = pp.currentPlayer;
                final Player player = pp.getPlayer(playerIdx);
                Text nameMsg;
                // A human is named from the external resource in game mode 2 (index 5 plus the
                // player) and by the shared text 96 otherwise; a computer player is named by its
                // colour text at 14 plus its colour.
                if (!player.cpu)
                {
                    if (pp.gameMode == 2)
                    {
                        // acquire and release bracket the single read, so the resource is held
                        // only for that lookup.
                        final Resource res = ResourceCache.acquire(-2146369510);
                        nameMsg = Text.asText(res.layout.get(5 + playerIdx));
                        ResourceCache.release(res);
                    }
                    else
                    {
                        nameMsg = Text.asText(ui.get(96));
                    }
                }
                else
                {
                    nameMsg = Text.asText(ui.get(14 + pp.getColor(playerIdx)));
                }
                Text actionMsg = Text.asText(ui.get(100));
                Text impactMsg = Text.asText(ui.get(106));
                msg = new Text(nameMsg);
                if (player.cpu)
                    msg.append(actionMsg);
                msg.append(impactMsg);
            }
            // The text is set and shown on every call, so a blink toggle that hides the label
            // lasts only until the next call.
            if (msg != null)
            {
                label.setText(msg);
                label.setVisible(true);
            }
            // Blink: subTimer runs out first, then each expiry toggles the label and reloads 100
            // ms until repeatsLeft is spent, after which the label stays visible.
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                if (subTimer > 0)
                {
                    subTimer -= deltaMs;
                }
                else if (repeatsLeft > 0)
                {
                    if (label.visible) label.setVisible(false);
                    else label.setVisible(true);
                    subTimer = 100;
                    repeatsLeft--;
                }
                else
                {
                    label.setVisible(true);
                }
            }
            else
            {
                stepTimer     = 0;
                repeatsLeft = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                // Screen 44 leaves the board paused here; every other screen resumes it.
                if (menuMode != 44) pp.board.resume();
            }
        }
        else if (subState == 2)
        {
            // State 2 announces a captured territory on the ticker; the text depends on the target
            // player, on pp.conquestType, and on whether the territory lies in a continent the
            // target owns.
            label.setVisible(true);
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                final int targetIdx = pp.targetPlayer;
                final Player target = pp.getPlayer(targetIdx);
                final byte conquestType = pp.conquestType;
                final int territory = pp.territoryId;
                final WorldMap map = pp.board.map;
                Text territoryName = map.getTerritoryName(territory);
                Text continentName = null;
                final int colorIdx = pp.getColor(targetIdx);
                // Takes the first continent that both contains the territory and belongs to the
                // target; if none qualifies, continentName stays null and the message names the
                // territory instead.
                for (int i = 0; i < map.continentCount; i++)
                {
                    final Continent continent = map.getContinent(i);
                    if (continent.contains(territory) && continent.isOwnedBy(targetIdx))
                    {
                        continentName = continent.name;
                        break;
                    }
                }
                Text playerName;
                if (!target.cpu)
                {
                    if (pp.gameMode == 2)
                    {
                        final Resource res = ResourceCache.acquire(-2146369510);
                        playerName = Text.asText(res.layout.get(5 + targetIdx));
                        ResourceCache.release(res);
                    }
                    else
                    {
                        playerName = Text.asText(ui.get(96));
                    }
                }
                else
                {
                    playerName = Text.asText(ui.get(14 + colorIdx));
                }
                Text suffixMsg;
                // conquestType 0 picks one of four suffixes: 97 or 98 without a continent, 115 or
                // 116 with one, the second of each pair for a computer target or game mode 2; any
                // other type uses 99.
                if (conquestType == 0)
                {
                    if (continentName == null)
                    {
                        if (target.cpu || pp.gameMode == 2)
                            suffixMsg = Text.asText(ui.get(98));
                        else
                            suffixMsg = Text.asText(ui.get(97));
                    }
                    else if (target.cpu || pp.gameMode == 2)
                        suffixMsg = Text.asText(ui.get(116));
                    else
                        suffixMsg = Text.asText(ui.get(115));
                }
                else
                {
                    suffixMsg = Text.asText(ui.get(99));
                }
                // The text is assembled only on the first call of the message, so the names looked
                // up above on later calls are not used.
                if (pendingText == null)
                {
                    pendingText = new Text(playerName);
                    pendingText.append(suffixMsg);
                    // Territory form: name, suffix, territory. Continent form: name, suffix,
                    // joining text 106 unless conquestType is 2, continent name, closing text 117.
                    if (continentName == null)
                    {
                        pendingText.append(territoryName);
                    }
                    else
                    {
                        if (conquestType != 2)
                        {
                            Text joinMsg = Text.asText(ui.get(106));
                            pendingText.append(joinMsg);
                        }
                        pendingText.append(continentName);
                        Text closingMsg = Text.asText(ui.get(117));
                        pendingText.append(closingMsg);
                    }
                    // The limit is the negative pixel width, so the scroll ends once the whole
                    // text has left the left edge; the label starts at x 176.
                    lastScrollLimit = (short) (-label2.font.stringWidth(pendingText));
                    label2.setText(pendingText);
                    label2.setVisible(true);
                    scrollOffset = MSG_SCROLL_START;
                    label2.setPosition(scrollOffset, (short) 0);
                }
                // scroll the ticker left until the whole text has passed
                if (scrollOffset > lastScrollLimit)
                {
                    // A computer turn moves 30 pixels per call, a human turn 15. A 200 pixel text
                    // has limit -200, so from 176 a human turn needs 26 steps (176 - 15 * 26 =
                    // -214); the next call zeroes stepTimer, and the call after that finishes.
                    scrollOffset -= (pp.getCurrentPlayer().cpu ? TICKER_SPEED_CPU : TICKER_SPEED_HUMAN);
                    label2.setPosition(scrollOffset, (short) 0);
                }
                else
                {
                    // The whole text has passed, so stepTimer is zeroed and the next call takes
                    // the finishing branch even if the 15000 ms have not run out.
                    stepTimer = 0;
                }
                // The main label is hidden on every ticker call, although it was shown at the top
                // of this branch; it reappears in the finishing branch.
                label.setVisible(false);
            }
            else
            {
                // pendingText is cleared so the next state 2 message builds fresh text.
                pendingText = null;
                stepTimer     = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                pp.board.resume();
            }
        }
        else if (subState == 3)
        {
            // State 3 announces whose turn it is: label 171 blinks a text built once from the
            // player's name and colour text, and reset starts this state for a computer player.
            label.setVisible(true);
            final byte playerIdx = pp.currentPlayer;
            // A negative getHumanIndex is taken as a non-human player; msg2 is filled only then,
            // from the resource in game mode 2 and from text 118 otherwise.
            int humanIndex = pp.getHumanIndex(playerIdx);
            final int color = pp.getColor(playerIdx);
            Text msg2 = null;
            Text msg0 = Text.asText(ui.get(100));
            Text msg1 = Text.asText(ui.get(14 + color));
            if (humanIndex < 0)
            {
                if (pp.gameMode == 2)
                {
                    final Resource res = ResourceCache.acquire(-2146369510);
                    msg2 = Text.asText(res.layout.get(5 + pp.currentPlayer));
                    ResourceCache.release(res);
                }
                else
                {
                    msg2 = Text.asText(ui.get(118));
                }
            }
            if (pendingText == null)
            {
                Text result;
                // This form starts with msg2; game mode 2 then appends text 100 and joining text
                // 95, and the colour text comes last. A human outside game mode 2 sees the colour
                // text alone.
                if (humanIndex < 0 || pp.gameMode == 2)
                {
                    result = new Text(msg2);
                    if (pp.gameMode == 2)
                    {
                        result.append(msg0);
                        Text joinMsg = Text.asText(ui.get(95));
                        result.append(joinMsg);
                    }
                    result.append(msg1);
                }
                else
                {
                    result = new Text(msg1);
                }
                pendingText = result;
                label.setText(pendingText);
                label.setVisible(true);
            }
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                if (subTimer > 0)
                {
                    subTimer -= deltaMs;
                }
                else if (repeatsLeft > 0)
                {
                    if (label.visible) label.setVisible(false);
                    else label.setVisible(true);
                    subTimer = 100;
                    repeatsLeft--;
                }
                else
                {
                    label.setVisible(true);
                }
            }
            else
            {
                // Finishing: a human player gets text 105 in the label and the sequence stops
                // here; a computer player's announcement chains straight into state 1 with fresh
                // blink timers.
                pendingText = null;
                stepTimer     = 0;
                repeatsLeft = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                if (humanIndex >= 0)
                {
                    label.setText(Text.asText(ui.get(105)));
                    return;
                }
                // setActionState runs before the state change, so state 1 starts with stepTimer
                // 2000, subTimer 250 and three toggles.
                setActionState((byte) 0);
                pp.messageState = 1;
            }
        }
        else if (subState == 4)
        {
            // State 4 scrolls the list of continents that have no owner: text 101, their count,
            // text 102 for zero or one and 103 for more, then the names separated by text 104. Two
            // such continents A and B give 101, 2, 103, A, 104, B.
            label.setVisible(true);
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                final WorldMap map = pp.board.map;
                final int qty = map.continentCount;
                int matchCount = 0;
                final int[] idxList = new int[6];
                // The scan runs on every call, but its result is used only when pendingText is
                // built on the first call.
                for (int i = 0; i < qty; i++)
                {
                    if (!map.getContinent(i).isOwned())
                        idxList[matchCount++] = i;
                }
                Text existMsg = Text.asText(ui.get(101));
                Text pluralMsg;
                if (matchCount > 1)
                    pluralMsg = Text.asText(ui.get(103));
                else
                    pluralMsg = Text.asText(ui.get(102));
                Text separatorMsg = Text.asText(ui.get(104));
                if (pendingText == null)
                {
                    pendingText = new Text(existMsg);
                    pendingText.append(new Text(matchCount));
                    pendingText.append(pluralMsg);
                    for (int i = 0; i < matchCount; i++)
                    {
                        Text nameMsg = map.getContinent(idxList[i]).name;
                        pendingText.append(nameMsg);
                        // The separator goes between names only, never after the last one.
                        if (i != matchCount - 1)
                            pendingText.append(separatorMsg);
                    }
                    lastScrollLimit = (short) (-label2.font.stringWidth(pendingText));
                    label2.setText(pendingText);
                    label2.setVisible(true);
                    scrollOffset = MSG_SCROLL_START;
                    label2.setPosition(scrollOffset, (short) 0);
                }
                if (scrollOffset > lastScrollLimit)
                {
                    scrollOffset -= (pp.getCurrentPlayer().cpu ? TICKER_SPEED_CPU : TICKER_SPEED_HUMAN);
                    label2.setPosition(scrollOffset, (short) 0);
                }
                else
                {
                    stepTimer = 0;
                }
                label.setVisible(false);
            }
            else
            {
                // Finishing also restarts the screen 4 idle countdown, so the next automatic state
                // 4 comes 6000 ms of screen 4 later.
                idleTimer = 6000;
                pendingText = null;
                stepTimer     = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                pp.board.resume();
            }
        }
        else if (subState == 16)
        {
            // State 16 scrolls the single text 119, and its finish restarts the screen 12
            // countdown at 5000 ms.
            label.setVisible(true);
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                if (pendingText == null)
                {
                    pendingText = Text.asText(ui.get(119));
                    lastScrollLimit = (short) (-label2.font.stringWidth(pendingText));
                    label2.setText(pendingText);
                    label2.setVisible(true);
                    scrollOffset = MSG_SCROLL_START;
                    label2.setPosition(scrollOffset, (short) 0);
                }
                if (scrollOffset > lastScrollLimit)
                {
                    scrollOffset -= (pp.getCurrentPlayer().cpu ? TICKER_SPEED_CPU : TICKER_SPEED_HUMAN);
                    label2.setPosition(scrollOffset, (short) 0);
                }
                else
                {
                    stepTimer = 0;
                }
                label.setVisible(false);
            }
            else
            {
                attackTimer = 5000;
                pendingText = null;
                stepTimer     = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                pp.board.resume();
            }
        }
        else if (subState == 6)
        {
            // State 6 blinks text 120 on screen 21 and text 121 on every other screen; tick starts
            // it on screen 21 when the hold or long timer runs out.
            Text msg;
            if (menuMode == 21)
                msg = Text.asText(ui.get(120));
            else
                msg = Text.asText(ui.get(121));
            if (msg != null)
            {
                label.setText(msg);
                label.setVisible(true);
            }
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                if (subTimer > 0)
                {
                    subTimer -= deltaMs;
                }
                else if (repeatsLeft > 0)
                {
                    if (label.visible) label.setVisible(false);
                    else label.setVisible(true);
                    subTimer = 100;
                    repeatsLeft--;
                }
                else
                {
                    label.setVisible(true);
                }
            }
            else
            {
                stepTimer     = 0;
                repeatsLeft = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                pp.board.resume();
            }
        }
        else if (subState == 7)
        {
            // State 7 scrolls text 121; tick starts it on screen 36 with the 6000 ms timing of
            // setActionState(1).
            label.setVisible(true);
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                if (pendingText == null)
                {
                    pendingText = Text.asText(ui.get(121));
                    lastScrollLimit = (short) (-label2.font.stringWidth(pendingText));
                    label2.setText(pendingText);
                    label2.setVisible(true);
                    scrollOffset = MSG_SCROLL_START;
                    label2.setPosition(scrollOffset, (short) 0);
                }
                if (scrollOffset > lastScrollLimit)
                {
                    scrollOffset -= (pp.getCurrentPlayer().cpu ? TICKER_SPEED_CPU : TICKER_SPEED_HUMAN);
                    label2.setPosition(scrollOffset, (short) 0);
                }
                else
                {
                    stepTimer = 0;
                }
                label.setVisible(false);
            }
            else
            {
                pendingText = null;
                stepTimer     = 0;
                repeatsLeft = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                pp.board.resume();
            }
        }
        else if (subState == 9 || subState == 10 || subState == 11 || subState == 12 || subState == 13)
        {
            // States 9 to 13 each blink one text; states 11 and 13 put the defender's colour text
            // in front of texts 109 and 111.
            Text msg = null;
            if (subState == 9)
            {
                msg = Text.asText(ui.get(107));
            }
            else if (subState == 10)
            {
                msg = Text.asText(ui.get(108));
            }
            else if (subState == 11)
            {
                msg = new Text(Text.asText(ui.get(14 + pp.getColor(pp.getDefender()))));
                msg.append(Text.asText(ui.get(109)));
            }
            else if (subState == 12)
            {
                msg = Text.asText(ui.get(110));
            }
            else if (subState == 13)
            {
                msg = new Text(Text.asText(ui.get(14 + pp.getColor(pp.getDefender()))));
                msg.append(Text.asText(ui.get(111)));
            }
            if (msg != null)
            {
                label.setText(msg);
                label.setVisible(true);
            }
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                if (subTimer > 0)
                {
                    subTimer -= deltaMs;
                }
                else if (repeatsLeft > 0)
                {
                    if (label.visible) label.setVisible(false);
                    else label.setVisible(true);
                    subTimer = 100;
                    repeatsLeft--;
                }
                else
                {
                    label.setVisible(true);
                }
            }
            else
            {
                stepTimer     = 0;
                repeatsLeft = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                pp.board.resume();
            }
        }
        else if (subState == 14)
        {
            // State 14 scrolls text 112 followed by the name of the territory on card
            // tradedCardIndex.
            label.setVisible(true);
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                Text pre = Text.asText(ui.get(112));
                final WorldMap map = pp.board.map;
                final int idx  = pp.getCardTerritory(tradedCardIndex);
                Text post = map.getTerritory(idx).name;
                if (pendingText == null)
                {
                    pendingText = new Text(pre);
                    pendingText.append(post);
                    lastScrollLimit = (short) (-label2.font.stringWidth(pendingText));
                    label2.setText(pendingText);
                    label2.setVisible(true);
                    scrollOffset = MSG_SCROLL_START;
                    label2.setPosition(scrollOffset, (short) 0);
                }
                if (scrollOffset > lastScrollLimit)
                {
                    scrollOffset -= (pp.getCurrentPlayer().cpu ? TICKER_SPEED_CPU : TICKER_SPEED_HUMAN);
                    label2.setPosition(scrollOffset, (short) 0);
                }
                else
                {
                    stepTimer = 0;
                }
                label.setVisible(false);
            }
            else
            {
                idleTimer = 6000;
                pendingText = null;
                stepTimer     = 0;
                label2.setVisible(false);
                label.setVisible(true);
                pp.board.resume();
                // Outside game mode 2, the finish chains into state 15 with the 15000 ms timing of
                // setActionState(4); pendingText was cleared just before, so state 15 builds its
                // own text.
                if (pp.gameMode != 2)
                {
                    pp.messageState = 15;
                    setActionState((byte) 4);
                }
                else
                {
                    pp.messageState = 0;
                    pp.board.resume();
                }
            }
        }
        else if (subState == 15)
        {
            // State 15 scrolls text 113, then pp.bonusArmies, then text 114 (for example 113, 4,
            // 114 for four bonus armies); its finish restarts the screen 4 idle countdown.
            label.setVisible(true);
            if (stepTimer > 0)
            {
                stepTimer -= deltaMs;
                Text pre = Text.asText(ui.get(113));
                Text post = Text.asText(ui.get(114));
                final int pts  = pp.bonusArmies;
                if (pendingText == null)
                {
                    pendingText = new Text(pre);
                    pendingText.append(new Text(pts));
                    pendingText.append(post);
                    lastScrollLimit = (short) (-label2.font.stringWidth(pendingText));
                    label2.setText(pendingText);
                    label2.setVisible(true);
                    scrollOffset = MSG_SCROLL_START;
                    label2.setPosition(scrollOffset, (short) 0);
                }
                if (scrollOffset > lastScrollLimit)
                {
                    scrollOffset -= (pp.getCurrentPlayer().cpu ? TICKER_SPEED_CPU : TICKER_SPEED_HUMAN);
                    label2.setPosition(scrollOffset, (short) 0);
                }
                else
                {
                    stepTimer = 0;
                }
                label.setVisible(false);
            }
            else
            {
                idleTimer = 6000;
                pendingText = null;
                stepTimer     = 0;
                pp.messageState = 0;
                label2.setVisible(false);
                label.setVisible(true);
                pp.board.resume();
            }
        }
    }

    /**
     * Pixels the ticker moves per call on a computer player's turn.
     */
    private static final int TICKER_SPEED_CPU = 30;
    /**
     * Pixels per call on a human player's turn, half the computer speed.
     */
    private static final int TICKER_SPEED_HUMAN = 15;
    /**
     * Starting x of every ticker text.
     */
    private static final short MSG_SCROLL_START = 176;

    /**
     * Runs one frame in a fixed order: the pending screen 1 switch and persistence commit, the
     * timers that start messages on their own, the HUD controls for pp.screen with the dice and
     * slider arrow animation, and finally the running message.
     */
    public final void tick(int id, int deltaMs)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final byte menuMode = pp.screen;
        final Player player = pp.getCurrentPlayer();
        final Layout ui  = pp.getHudLayout();
        // The switch is checked before the commit below, so a commit made on this call is followed
        // by the switch only on the next call.
        if (releasePending)
        {
            pp.setScreen((byte) 1);
            releasePending = false;
        }
        if (resumePending)
        {
            // commit(true) runs once per request, because resumePending is cleared right after it.
            Engine.getInstance().getPersistence().commit(true);
            resumePending = false;
            releasePending  = true;
        }
        if (delayTimer > 0)
            delayTimer -= deltaMs;
        // The != 4 check stops the countdown from restarting the message while it is showing; with
        // deltaMs 50, 6000 ms gives 120 calls before the message starts.
        if (menuMode == 4 && pp.messageState != 4)
        {
            if (idleTimer > 0)
            {
                idleTimer -= deltaMs;
            }
            else
            {
                pp.messageState = 4;
                setActionState((byte) 2);
            }
        }
        // Same pattern on screen 12, with attackTimer and state 16; the state 16 finish restores
        // the 5000 ms.
        if (menuMode == 12 && pp.messageState != 16)
        {
            if (attackTimer > 0)
            {
                attackTimer -= deltaMs;
            }
            else
            {
                pp.messageState = 16;
                setActionState((byte) 5);
            }
        }
        // tick runs this countdown only for a human player, and not while state 6 is showing.
        if ((menuMode == 21 || menuMode == 36) && pp.messageState != 6 && !player.cpu)
        {
            boolean autoSelect = false;
            if (holdTimer > 0)
            {
                holdTimer -= deltaMs;
            }
            else
            {
                autoSelect = true;
            }
            // Both timers tick on every call; when both start from their reset values together,
            // the 7000 ms hold timer fires first.
            if (longTimer > 0)
            {
                longTimer -= deltaMs;
            }
            else
            {
                autoSelect = true;
            }
            // Both timers restart before the message starts, so the next prompt needs a full
            // countdown again.
            if (autoSelect)
            {
                resetHoldTimer();
                resetLongTimer();
                // Screen 36 scrolls state 7 for up to 6000 ms; screen 21 blinks state 6 with the
                // state 0 timing.
                if (menuMode == 36)
                {
                    pp.messageState = 7;
                    setActionState((byte) 1);
                }
                else
                {
                    pp.messageState = 6;
                    setActionState((byte) 0);
                }
            }
        }
        // The caption and label arrays are filled only in the screen 24 case.
        Text[] attackCaptions  = Text.newArray(3);
        Text[] defenseCaptions = Text.newArray(2);
        Label[] attackDiceLabels  = Label.newArray(3);
        Label[] defenseDiceLabels = Label.newArray(2);
        switch (menuMode)
        {
            case 0:
                break;
            // Screen 1 hands over to screen 0, which does nothing here.
            case 1:
                pp.setScreen((byte) 0);
                break;
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
                // After a slider press, the first call turns highlightState negative, and the next
                // call greys both arrows (RGB 120, 120, 120, or frame 0) and clears it, so the red
                // arrow stays up for one frame.
                if (highlightState != 0 && (menuMode == 25 || menuMode == 37))
                {
                    if (highlightState < 0)
                    {
                        final Widget leftHl  = Widget.asWidget(ui.get(142));
                        final Widget rightHl = Widget.asWidget(ui.get(143));
                        if (leftHl instanceof ImageWidget)
                        {
                            ((ImageWidget) leftHl).setPaint(Paint.rgb(120, 120, 120));
                            ((ImageWidget) rightHl).setPaint(Paint.rgb(120, 120, 120));
                        }
                        else if (leftHl instanceof AnimatedWidget)
                        {
                            final AnimatedWidget leftImg = (AnimatedWidget) leftHl;
                            leftImg.setFrame(0);
                            final AnimatedWidget rightImg = (AnimatedWidget) rightHl;
                            rightImg.setFrame(0);
                        }
                        highlightState = 0;
                    }
                    else
                    {
                        highlightState = -highlightState;
                    }
                }
                // These screens open the item groups only for a human player, and request run,
                // skill and attack hidden.
                if (!player.cpu)
                    applyButtonStates(false, true, false, false);
                else
                    applyButtonStates(false, false, false, false);
                break;
            case 10:
            case 30:
            case 40:
            case 41:
            case 53:
            case 54:
                // These screens open the item groups for computer and human players alike.
                applyButtonStates(false, true, false, false);
                break;
            // Screen 12 closes the item groups and shows run; the attack panel is shown for a
            // human player and otherwise keeps its previous visibility.
            case 12:
                setItemButtons(false);
                setRunButton(true);
                if (!player.cpu)
                    setAttackButton(true);
                break;
            case 21:
                // Screen 21 shows run and attack and hides items and skill.
                applyButtonStates(true, false, false, true);
                break;
            // The item groups open only for a human player while skipHighlight is clear.
            case 23:
                if (!skipHighlight && !player.cpu)
                    setItemButtons(true);
                else
                    setItemButtons(false);
                setRunButton(false);
                setSkillButton(false);
                setAttackButton(false);
                // A pending roll is consumed once and sets pausedFlag; otherwise a human player
                // with a focused territory gets pp.board.map.flash(20) on every call while the
                // focus stays.
                if (pp.rollPending)
                {
                    pp.rollPending = false;
                    pausedFlag = true;
                }
                else if (!pp.getCurrentPlayer().cpu)
                {
                    if (pp.focusTerritory != -1)
                    {
                        pp.board.map.flash(20);
                    }
                }
                break;
            case 24:
                // For diceRollTicks frames, each die shown gets a value from Rng.range(1, 6):
                // pp.getAttackDice attacking dice and pp.getDefenseDice defending dice.
                if (diceRollTicks > 0)
                {
                    diceRollTicks--;
                    attackCaptions[0] = Text.asText(ui.get(123));
                    attackCaptions[1] = Text.asText(ui.get(124));
                    attackCaptions[2] = Text.asText(ui.get(125));
                    defenseCaptions[0] = Text.asText(ui.get(126));
                    defenseCaptions[1] = Text.asText(ui.get(127));
                    attackDiceLabels[0] = Label.asLabel(ui.get(161));
                    attackDiceLabels[1] = Label.asLabel(ui.get(162));
                    attackDiceLabels[2] = Label.asLabel(ui.get(163));
                    defenseDiceLabels[0] = Label.asLabel(ui.get(164));
                    defenseDiceLabels[1] = Label.asLabel(ui.get(165));
                    // show random dice faces while the roll animates
                    for (int i = 0; i < pp.getAttackDice(); i++)
                    {
                        short randNum = Rng.range((short) 1, (short) 6);
                        attackCaptions[i].appendNumber(randNum);
                        attackDiceLabels[i].setText(attackCaptions[i]);
                        attackDiceLabels[i].setVisible(true);
                    }
                    for (int i = 0; i < pp.getDefenseDice(); i++)
                    {
                        short randNum = Rng.range((short) 1, (short) 6);
                        defenseCaptions[i].appendNumber(randNum);
                        defenseDiceLabels[i].setText(defenseCaptions[i]);
                        defenseDiceLabels[i].setVisible(true);
                    }
                }
                // flashCount is decremented and, if it has just reached 0, pushed to -1, so the
                // check below fails on that call and the line after resets it to 0. With
                // flashCount 2 and no dice frames left, it goes to 1, then -1 and back to 0, and
                // screen 42 follows on the third call.
                if (flashCount > 0)
                {
                    flashCount--;
                    if (flashCount == 0)
                        flashCount--;
                }
                // Screen 42 needs both counters to have run out.
                if (diceRollTicks <= 0 && flashCount == 0)
                    pp.setScreen((byte) 42);
                if (diceRollTicks <= 0 && flashCount <= 0)
                    flashCount = 0;
                break;
            case 31:
                applyButtonStates(false, true, false, false);
                break;
            // Screens 44 and 45 close the item groups and show the attack panel for any player.
            case 44:
            case 45:
                setItemButtons(false);
                setAttackButton(true);
                break;
            default:
                // Any other screen gets run shown and the items closed, but not while a slider
                // highlight is pending.
                if (highlightState == 0)
                {
                    setItemButtons(false);
                    setRunButton(true);
                }
                break;
        }
        // The message runs after the screen logic, so a message started by the timers above plays
        // its first frame on this same call.
        updateActionSequence(deltaMs);
    }

    /**
     * Rebuilds the menu for pp.screen. Every optional widget is hidden first; then the branch for
     * the screen sets menuVariant, the title label msgBox, the title text msg and the body text
     * info, and shows its extra widgets. The tail places the slider labels and fills the text
     * boxes.
     */
    public final void refreshMenu()
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final byte menuMode = pp.screen;
        final Player player = pp.getCurrentPlayer();
        final Layout ui  = pp.getMenuLayout();
        final Layout ui2 = pp.getHudLayout();
        Text msg = null;
        Label msgBox = null;
        Text info = null;
        descriptionBox = TextArea.asTextArea(ui2.get(159));
        descriptionBox.scrollable = false;
        // The centred box is hidden on each call; only screen 25 shows it, and at the end the body
        // goes to whichever of the two boxes is visible.
        final TextArea descBoxCentered = TextArea.asTextArea(ui2.get(160));
        descBoxCentered.setVisible(false);
        descBoxCentered.scrollable = false;
        showTerritoryCount();
        final Label sliderCaption = Label.asLabel(ui2.get(140));
        sliderCaption.setVisible(false);
        final Label stayingLabel = Label.asLabel(ui2.get(141));
        stayingLabel.setVisible(false);
        final Label movingLabel = Label.asLabel(ui2.get(139));
        movingLabel.setVisible(false);
        final Widget subLeftIcon = Widget.asWidget(ui2.get(142));
        subLeftIcon.setVisible(false);
        final Widget subRightIcon = Widget.asWidget(ui2.get(143));
        subRightIcon.setVisible(false);
        final Label[] cellIcons = Label.newArray(4);
        for (int i = 0; i < 4; i++)
        {
            cellIcons[i] = Label.asLabel(ui2.get(129 + i));
            cellIcons[i].setVisible(false);
        }
        final Widget rateGroup = Label.asLabel(ui2.get(144));
        rateGroup.setVisible(false);
        final Label rateLabel = Label.asLabel(ui2.get(145));
        // The rate, conquered, lost and turns captions are sized to their text width with their
        // height unchanged.
        rateLabel.setSize(rateLabel.getTextWidth(), Vec.getY(rateLabel.getSize()));
        rateLabel.setVisible(false);
        final Label rateValue = Label.asLabel(ui2.get(146));
        rateValue.setVisible(false);
        final Label rateMax = Label.asLabel(ui2.get(147));
        rateMax.setVisible(false);
        final int colorIdx  = pp.getColor(pp.currentPlayer);
        final Text prefixMsg  = Text.asText(ui2.get(93));
        final Text suffixMsg  = Text.asText(ui2.get(94));
        final Text playerNameMsg  = Text.asText(ui2.get(14 + colorIdx));
        final Label statsTitle = Label.asLabel(ui2.get(178));
        statsTitle.setVisible(false);
        final Label statsSubtitle = Label.asLabel(ui2.get(179));
        statsSubtitle.setVisible(false);
        final Label conqueredLabel = Label.asLabel(ui2.get(182));
        conqueredLabel.setSize(conqueredLabel.getTextWidth(), Vec.getY(conqueredLabel.getSize()));
        conqueredLabel.setVisible(false);
        final Label conqueredValue = Label.asLabel(ui2.get(185));
        conqueredValue.setVisible(false);
        final Label lostLabel = Label.asLabel(ui2.get(183));
        lostLabel.setSize(lostLabel.getTextWidth(), Vec.getY(lostLabel.getSize()));
        lostLabel.setVisible(false);
        final Label lostValue = Label.asLabel(ui2.get(186));
        lostValue.setVisible(false);
        final Label turnsLabel = Label.asLabel(ui2.get(184));
        turnsLabel.setSize(turnsLabel.getTextWidth(), Vec.getY(turnsLabel.getSize()));
        turnsLabel.setVisible(false);
        final Label turnsValue = Label.asLabel(ui2.get(187));
        turnsValue.setVisible(false);
        // Widget 157 and map selection are switched on for every screen; screens 23 and 24 turn
        // selection off again for a human player.
        Widget.asWidget(ui2.get(157)).setVisible(true);
        pp.board.map.setSelectable(true);
        if (menuMode == 2)
        {
            // Screen 2 takes its title from the external resource at index 8, read between acquire
            // and release.
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            final Resource res = ResourceCache.acquire(-2146369510);
            msg = Text.asText(res.layout.get(8));
            ResourceCache.release(res);
            info = Text.asText(ui2.get(20));
        }
        else if (menuMode == 46)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            final Resource res = ResourceCache.acquire(-2146369510);
            msg = Text.asText(res.layout.get(22));
            ResourceCache.release(res);
            // Screen 46 builds its body from prefix text 93, the current player's colour text, and
            // suffix 94.
            info = new Text();
            info.append(prefixMsg);
            info.append(playerNameMsg);
            info.append(suffixMsg);
        }
        else if (menuMode == 3)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(22));
            // Game mode 2 gets body 24; every other mode gets body 23.
            if (pp.gameMode == 2)
                info = Text.asText(ui2.get(24));
            else
                info = Text.asText(ui2.get(23));
        }
        else if (menuMode == 5)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(25));
            info = Text.asText(ui2.get(26));
        }
        else if (menuMode == 7)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(25));
            // Screen 7's body puts pp.getReinforcements between texts 28 and 95, followed by text
            // 27; five armies give 28, 5, 95, 27.
            info = new Text(Text.asText(ui2.get(28)));
            info.append(new Text(pp.getReinforcements()));
            info.append(Text.asText(ui2.get(95)));
            info.append(Text.asText(ui2.get(27)));
        }
        else if (menuMode == 8)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(29));
            info = Text.asText(ui2.get(31));
        }
        else if (menuMode == 9)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(29));
            info = Text.asText(ui2.get(30));
        }
        else if (menuMode == 11)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(36));
            info = Text.asText(ui2.get(37));
        }
        else if (menuMode == 13)
        {
            // Screen 13 uses the second title label 169 and menuVariant 1, and fills slot labels
            // 133 to 136 with pp.getSlotName(1) to (4); it sets no body, so the description box is
            // hidden at the end.
            menuVariant = 1;
            msgBox = Label.asLabel(ui2.get(169));
            msg = Text.asText(ui2.get(64));
            for (int i = 0; i < 4; i++)
            {
                Text slotName = new Text(pp.getSlotName((short) (i + 1)));
                Label slotLabel = Label.asLabel(ui2.get(133 + i));
                slotLabel.setText(slotName);
                slotLabel.setVisible(true);
            }
        }
        else if (menuMode == 10)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(32));
            info = Text.asText(ui2.get(33));
            descriptionBox.scrollable = false;
            // Screen 10 also shows pp.cardBonus and pp.nextCardBonus beside their captions.
            rateGroup.setVisible(true);
            rateLabel.setVisible(true);
            Text valueMsg = new Text(pp.cardBonus);
            Text maxMsg = new Text(pp.nextCardBonus);
            rateValue.setText(valueMsg);
            rateMax.setText(maxMsg);
            rateValue.setVisible(true);
            rateMax.setVisible(true);
        }
        else if (menuMode == 19)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(41));
            info = Text.asText(ui2.get(42));
        }
        else if (menuMode == 20)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(41));
            info = Text.asText(ui2.get(43));
        }
        else if (menuMode == 47)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(36));
            info = Text.asText(ui2.get(38));
        }
        else if (menuMode == 26)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(54));
            info = Text.asText(ui2.get(49));
            // Screen 26 fills the slider labels without showing them: staying is the source's
            // armies minus the attack dice and moving is the dice, so 8 armies and 3 dice give 5
            // and 3.
            stayingLabel.setText(new Text(pp.getArmies(pp.sourceTerritory) - pp.getAttackDice()));
            pp.moveAmount = pp.getAttackDice();
            movingLabel.setText(new Text(pp.moveAmount));
        }
        else if (menuMode == 27)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(54));
            info = Text.asText(ui2.get(50));
        }
        else if (menuMode == 28)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(54));
            info = Text.asText(ui2.get(51));
        }
        else if (menuMode == 29)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(54));
            info = Text.asText(ui2.get(52));
        }
        else if (menuMode == 25)
        {
            // While an arrow highlight is pending, the call ends here, after the resets above and
            // before any text is set.
            if (highlightState != 0)
                return;
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(54));
            // Screen 25 moves the body into the centred box and shows the slider, whose staying
            // and moving values start as on screen 26.
            descBoxCentered.setVisible(true);
            descriptionBox.setVisible(false);
            info = Text.asText(ui2.get(55));
            stayingLabel.setText(new Text(pp.getArmies(pp.sourceTerritory) - pp.getAttackDice()));
            sliderCaption.setVisible(true);
            stayingLabel.setVisible(true);
            pp.moveAmount = pp.getAttackDice();
            movingLabel.setText(new Text(pp.moveAmount));
            movingLabel.setVisible(true);
            subLeftIcon.setVisible(true);
            subRightIcon.setVisible(true);
        }
        else if (menuMode == 33)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(56));
            info = Text.asText(ui2.get(57));
        }
        else if (menuMode == 34)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(56));
            info = Text.asText(ui2.get(58));
        }
        else if (menuMode == 35)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(56));
            info = Text.asText(ui2.get(59));
        }
        else if (menuMode == 48)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(56));
            info = Text.asText(ui2.get(62));
        }
        else if (menuMode == 49)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(56));
            info = Text.asText(ui2.get(63));
        }
        else if (menuMode == 38)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(64));
            info = Text.asText(ui2.get(65));
            // cellIcons has four entries, so pp.cardSet must be 1 to 4 here.
            cellIcons[pp.cardSet - 1].setVisible(true);
        }
        else if (menuMode == 39)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(64));
            info = Text.asText(ui2.get(66));
        }
        else if (menuMode == 50)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(64));
            info = Text.asText(ui2.get(67));
        }
        else if (menuMode == 51)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(64));
            info = Text.asText(ui2.get(68));
        }
        else if (menuMode == 52)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(64));
            info = Text.asText(ui2.get(69));
        }
        else if (menuMode == 30)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(70));
            final int winnerIdx = pp.winner;
            Text winnerName;
            // A human winner is named by text 8 plus their colour. Otherwise the name comes from
            // the resource at index 3 plus the other player's slot: 1 when the current player is
            // 0, else 0.
            if (pp.getHumanIndex(winnerIdx) >= 0)
            {
                winnerName = Text.asText(ui2.get(8 + pp.getColor(winnerIdx)));
            }
            else
            {
                int otherSlot;
                if (pp.currentPlayer == 0)
                    otherSlot = 1;
                else
                    otherSlot = 0;
                final Resource res = ResourceCache.acquire(-2146369510);
                winnerName = Text.asText(res.layout.get(3 + otherSlot));
                ResourceCache.release(res);
            }
            statsTitle.setText(winnerName);
            statsTitle.setVisible(true);
            Engine.getInstance().getAudio().playTrack(4, false);
        }
        else if (menuMode == 40)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            descriptionBox.scrollable = false;
            final Player winnerPlayer = pp.getPlayer(pp.winner);
            final byte playerIdx = pp.currentPlayer;
            // A human winner outside game mode 2 gets title 80 and heading 83 with track 4. Any
            // other case gets title 81, the player name or body 82, and the current player's
            // conquered, lost and turn counts with track 3.
            if (!winnerPlayer.cpu && pp.gameMode != 2)
            {
                msg = Text.asText(ui2.get(80));
                statsTitle.setText(Text.asText(ui2.get(83)));
                statsTitle.setVisible(true);
                Engine.getInstance().getAudio().playTrack(4, false);
            }
            else
            {
                msg = Text.asText(ui2.get(81));
                if (pp.gameMode == 2)
                {
                    final Resource res = ResourceCache.acquire(-2146369510);
                    Text playerName = Text.asText(res.layout.get(3 + pp.currentPlayer));
                    ResourceCache.release(res);
                    statsSubtitle.setText(playerName);
                    statsSubtitle.setVisible(true);
                }
                else
                {
                    info = Text.asText(ui2.get(82));
                }
                conqueredValue.setText(new Text(pp.getConquered(playerIdx)));
                lostValue.setText(new Text(pp.getLost(playerIdx)));
                turnsValue.setText(new Text(pp.turnCount));
                conqueredLabel.setVisible(true);
                conqueredValue.setVisible(true);
                lostLabel.setVisible(true);
                lostValue.setVisible(true);
                turnsLabel.setVisible(true);
                turnsValue.setVisible(true);
                Engine.getInstance().getAudio().playTrack(3, false);
            }
        }
        else if (menuMode == 41)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            descriptionBox.scrollable = false;
            msg = Text.asText(ui2.get(85));
            if (pp.gameMode == 2)
            {
                final Resource res = ResourceCache.acquire(-2146369510);
                Text winnerName = Text.asText(res.layout.get(3 + pp.winner));
                ResourceCache.release(res);
                statsTitle.setText(winnerName);
                statsTitle.setVisible(true);
            }
            else
            {
                info = Text.asText(ui2.get(86));
            }
            // Screen 41 reports the statistics of player 0 whoever the current player is.
            conqueredValue.setText(new Text(pp.getConquered(0)));
            lostValue.setText(new Text(pp.getLost(0)));
            turnsValue.setText(new Text(pp.turnCount));
            conqueredLabel.setVisible(true);
            conqueredValue.setVisible(true);
            lostLabel.setVisible(true);
            lostValue.setVisible(true);
            turnsLabel.setVisible(true);
            turnsValue.setVisible(true);
        }
        else if (menuMode == 23)
        {
            // Screen 23 shows the attacker and defender names and army counts under menuVariant 2,
            // then the dice values once the roll is no longer pending.
            menuVariant = 2;
            final Panel namesPanel = Panel.asPanel(ui.get(11));
            Label attackerLabel = (Label) namesPanel.getChild(0);
            Label defenderLabel = (Label) namesPanel.getChild(1);
            attackerLabel.setText(pp.getAttackerName());
            defenderLabel.setText(pp.getDefenderName());
            Text attackerText = new Text(pp.attackerArmies);
            Text defenderText = new Text(pp.defenderArmies);
            Label.asLabel(ui2.get(166)).setText(attackerText);
            Label.asLabel(ui2.get(167)).setText(defenderText);
            final Text[] attackCaptions = Text.newArray(3);
            attackCaptions[0] = Text.asText(ui2.get(123));
            attackCaptions[1] = Text.asText(ui2.get(124));
            attackCaptions[2] = Text.asText(ui2.get(125));
            final Text[] defenseCaptions = Text.newArray(2);
            defenseCaptions[0] = Text.asText(ui2.get(126));
            defenseCaptions[1] = Text.asText(ui2.get(127));
            final Label[] attackDiceLabels = Label.newArray(3);
            attackDiceLabels[0] = Label.asLabel(ui2.get(161));
            attackDiceLabels[1] = Label.asLabel(ui2.get(162));
            attackDiceLabels[2] = Label.asLabel(ui2.get(163));
            final Label[] defenseDiceLabels = Label.newArray(2);
            defenseDiceLabels[0] = Label.asLabel(ui2.get(164));
            defenseDiceLabels[1] = Label.asLabel(ui2.get(165));
            // All five dice labels are hidden first, so dice from an earlier roll do not stay up.
            for (int i = 0; i < 3; i++)
                attackDiceLabels[i].setVisible(false);
            for (int i = 0; i < 2; i++)
                defenseDiceLabels[i].setVisible(false);
            if (!pp.rollPending)
            {
                for (int i = 0; i < 3; i++)
                {
                    int roll = pp.getAttackRoll(i);
                    // A roll of -1 marks an unused die, whose label stays hidden.
                    if (roll != -1)
                    {
                        attackCaptions[i].appendNumber(roll);
                        attackDiceLabels[i].setText(attackCaptions[i]);
                        attackDiceLabels[i].setVisible(true);
                    }
                    else
                    {
                        attackDiceLabels[i].setVisible(false);
                    }
                }
                for (int i = 0; i < 2; i++)
                {
                    int roll = pp.getDefenseRoll(i);
                    if (roll != -1)
                    {
                        defenseCaptions[i].appendNumber(roll);
                        defenseDiceLabels[i].setText(defenseCaptions[i]);
                        defenseDiceLabels[i].setVisible(true);
                    }
                    else
                    {
                        defenseDiceLabels[i].setVisible(false);
                    }
                }
            }
            if (!player.cpu)
                pp.board.map.setSelectable(false);
        }
        else if (menuMode == 24)
        {
            menuVariant = 2;
            final Panel namesPanel = Panel.asPanel(ui.get(11));
            Label attackerLabel = (Label) namesPanel.getChild(0);
            Label defenderLabel = (Label) namesPanel.getChild(1);
            attackerLabel.setText(pp.getAttackerName());
            defenderLabel.setText(pp.getDefenderName());
            final Label[] attackDiceLabels = Label.newArray(3);
            attackDiceLabels[0] = Label.asLabel(ui2.get(161));
            attackDiceLabels[1] = Label.asLabel(ui2.get(162));
            attackDiceLabels[2] = Label.asLabel(ui2.get(163));
            final Label[] defenseDiceLabels = Label.newArray(2);
            defenseDiceLabels[0] = Label.asLabel(ui2.get(164));
            defenseDiceLabels[1] = Label.asLabel(ui2.get(165));
            for (int i = 0; i < 3; i++)
                attackDiceLabels[i].setVisible(false);
            for (int i = 0; i < 2; i++)
                defenseDiceLabels[i].setVisible(false);
            // Screen 24 starts ten frames of random faces for tick to show, with every die label
            // hidden first.
            diceRollTicks = 10;
            if (!player.cpu)
                pp.board.map.setSelectable(false);
        }
        else if (menuMode == 37)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(60));
            info = Text.asText(ui2.get(61));
            sliderCaption.setVisible(true);
            stayingLabel.setVisible(true);
            // Screen 37 starts the slider at one army moved and the rest staying; 8 armies give 7
            // and 1.
            stayingLabel.setText(new Text(pp.getArmies(pp.sourceTerritory) - 1));
            pp.moveAmount = 1;
            movingLabel.setText(new Text(pp.moveAmount));
            movingLabel.setVisible(true);
            subLeftIcon.setVisible(true);
            subRightIcon.setVisible(true);
        }
        else if (menuMode == 15)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(44));
            info = Text.asText(ui2.get(45));
        }
        else if (menuMode == 16)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(44));
            info = Text.asText(ui2.get(46));
        }
        else if (menuMode == 17)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(44));
            info = Text.asText(ui2.get(47));
        }
        else if (menuMode == 18)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(44));
            info = Text.asText(ui2.get(48));
        }
        else if (menuMode == 53)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(71));
            info = Text.asText(ui2.get(78));
        }
        else if (menuMode == 54)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(70));
            info = Text.asText(ui2.get(79));
        }
        else if (menuMode == 22)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(41));
            info = Text.asText(ui2.get(53));
        }
        else if (menuMode == 14)
        {
            menuVariant = 0;
            msgBox = Label.asLabel(ui2.get(168));
            msg = Text.asText(ui2.get(39));
            info = Text.asText(ui2.get(40));
        }
        // Places the caption and staying value as a pair. Parent width 176, caption box 80,
        // caption text 60 and staying text 20 give combined 80 and offset (176 - 80) / 2 - (80 -
        // 60) = 28, so the caption goes to x 28 and the staying label to 108.
        if (menuMode == 37 || menuMode == 25)
        {
            // center the two slider labels together inside their parent
            final short boxWidth = sliderCaption.width;
            final short top = sliderCaption.top;
            final short leftWidth = sliderCaption.getTextWidth();
            final int combinedWidth = leftWidth + stayingLabel.getTextWidth();
            final int offset = (sliderCaption.parent.width - combinedWidth) / 2 - (boxWidth - leftWidth);
            sliderCaption.setPosition((short) offset, top);
            stayingLabel.setPosition((short) (boxWidth + offset), top);
        }
        // msgBox is set whenever msg is; on screens 23 and 24 and on unlisted screens both stay
        // null, and the title labels keep their state.
        if (msg != null)
        {
            msgBox.setText(msg);
            msgBox.setVisible(true);
        }
        else if (msgBox != null)
        {
            msgBox.setVisible(false);
        }
        if (info != null)
        {
            // The body goes to the centred box only while it is visible, which only the screen 25
            // branch arranges.
            if (descBoxCentered.visible)
                TextFormatter.fill(descBoxCentered, info);
            else
            {
                TextFormatter.fill(descriptionBox, info);
                descriptionBox.setVisible(true);
            }
            // The return skips the last line, which hides the description box when the screen has
            // no body.
            return;
        }
        // The description box is hidden when a screen gives no info.
        descriptionBox.setVisible(false);
    }

    private void hideAllMenus()
    {
        // Closes panel 6 through setTargetPanel(false), which also sets phase 0.
        setTargetPanel(false);
    }

    /**
     * Handles one key press for pp.screen and returns whether it counts as consumed. Most screens
     * advance to a fixed next screen on key codes 5, 20 or 12 and leave every other key
     * unconsumed.
     */
    public final boolean onKeyPressed(int keyCode)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final byte menuMode = pp.screen;
        final Layout ui = pp.getHudLayout();
        boolean consumed = true;
        final Player player = pp.getCurrentPlayer();
        switch (menuMode)
        {
            // Screen 2 goes to screen 1, which tick then turns into screen 0.
            case 2:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    pp.setScreen((byte) 1);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 3:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    // Screens 3, 5, 7, 8, 9, 10, 11 and 47 show skill and attack before moving on.
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 2);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 5:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 3);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 7:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 4);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 8:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 5);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 9:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 6);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 10:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 7);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 11:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 8);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 13:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    // The call with false decides whether to go on; the call with true follows
                    // only then, before the switch to screen 46. A failed check still counts the
                    // key as consumed.
                    boolean valid = pp.validateSetup(false);
                    if (valid)
                    {
                        applyButtonStates(false, false, true, true);
                        pp.validateSetup(true);
                        pp.setScreen((byte) 46);
                        delayTimer = 300;
                    }
                }
                else if ((keyCode == 27 && !pp.isLocked())
                         || (keyCode == 17 && !pp.isLocked()))
                {
                    // Keys 27 and 17 go to screen 9 while pp.isLocked() is false.
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 9);
                    delayTimer = 300;
                }
                else if (keyCode == 27 && pp.isLocked())
                {
                    // With the lock on, key 27 asks the screen manager for screen -10 and is
                    // reported as not consumed.
                    Engine.getInstance().getScreenManager().show(-10);
                    consumed = false;
                }
                else
                {
                    consumed = false;
                }
                break;
            case 14:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    // Screens 14 to 18 hide run and close the items before moving to 10 to 14 in
                    // the same order.
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 10);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 15:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 11);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 16:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 12);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 17:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 13);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 18:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 14);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 19:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    // Screens 19 and 20 request only the attack panel and move to 15 and 16.
                    applyButtonStates(false, false, false, true);
                    pp.setScreen((byte) 15);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 20:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, false, true);
                    pp.setScreen((byte) 16);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 22:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 41);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 25:
            case 37:
            {
                // The slider's lower bound is the attack dice count on screen 25 and 1 on screen
                // 37; the upper bound below is the source's armies minus one. With 8 armies and 3
                // dice the range is 3 to 7.
                int minSteps = ((menuMode == 25) ? pp.getAttackDice() : 1);
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, false, true);
                    if (menuMode == 25)
                    {
                        if (!player.cpu)
                            Engine.getInstance().getAudio().play(12);
                        // Confirming screen 25 moves to 21 when pp.canAttack() allows it and to 65
                        // otherwise; confirming screen 37 moves to 26.
                        if (pp.canAttack())
                            pp.setScreen((byte) 21);
                        else
                            pp.setScreen((byte) 65);
                    }
                    else
                    {
                        pp.setScreen((byte) 26);
                    }
                }
                else if (keyCode == 4 || keyCode == 3 || keyCode == 1 || keyCode == 2
                         || keyCode == 13 || keyCode == 11 || keyCode == 9 || keyCode == 15)
                {
                    // slider keys: step up/down or jump to the limits
                    int cur = pp.moveAmount;
                    int sourceId = pp.sourceTerritory;
                    // A step that would leave the range is clamped, and then no highlight or sound
                    // is given.
                    int maxSteps = pp.getArmies(sourceId) - 1;
                    if (keyCode == 4 || keyCode == 13)
                    {
                        cur++;
                        if (cur > maxSteps)
                            cur = maxSteps;
                        else
                        {
                            // A successful step up turns the right arrow (HUD 143) red and stores
                            // 3, which tick clears two calls later.
                            Widget itemImg = Widget.asWidget(ui.get(143));
                            if (itemImg instanceof ImageWidget)
                                ((ImageWidget) itemImg).setPaint(Paint.rgb(0xC8, 0, 0));
                            else if (itemImg instanceof AnimatedWidget)
                            {
                                AnimatedWidget anim = (AnimatedWidget) itemImg;
                                anim.setFrame(1);
                            }
                            highlightState = 3;
                            Engine.getInstance().getAudio().play(16);
                        }
                    }
                    else if (keyCode == 3 || keyCode == 11)
                    {
                        cur--;
                        if (cur < minSteps)
                            cur = minSteps;
                        else
                        {
                            Widget itemImg = Widget.asWidget(ui.get(142));
                            if (itemImg instanceof ImageWidget)
                                ((ImageWidget) itemImg).setPaint(Paint.rgb(0xC8, 0, 0));
                            else if (itemImg instanceof AnimatedWidget)
                            {
                                AnimatedWidget anim = (AnimatedWidget) itemImg;
                                anim.setFrame(1);
                            }
                            highlightState = 1;
                            Engine.getInstance().getAudio().play(16);
                        }
                    }
                    else if (keyCode == 1 || keyCode == 9)
                    {
                        // Jump keys highlight an arrow and play the sound only when the value
                        // actually changes.
                        if (cur != maxSteps)
                        {
                            Widget itemImg = Widget.asWidget(ui.get(143));
                            if (itemImg instanceof ImageWidget)
                                ((ImageWidget) itemImg).setPaint(Paint.rgb(0xC8, 0, 0));
                            else if (itemImg instanceof AnimatedWidget)
                            {
                                AnimatedWidget anim = (AnimatedWidget) itemImg;
                                anim.setFrame(1);
                            }
                            highlightState = 3;
                            Engine.getInstance().getAudio().play(16);
                        }
                        cur = maxSteps;
                    }
                    else if (keyCode == 2 || keyCode == 15)
                    {
                        if (cur != minSteps)
                        {
                            Widget itemImg = Widget.asWidget(ui.get(142));
                            if (itemImg instanceof ImageWidget)
                                ((ImageWidget) itemImg).setPaint(Paint.rgb(0xC8, 0, 0));
                            else if (itemImg instanceof AnimatedWidget)
                            {
                                AnimatedWidget anim = (AnimatedWidget) itemImg;
                                anim.setFrame(1);
                            }
                            highlightState = 1;
                            Engine.getInstance().getAudio().play(16);
                        }
                        cur = minSteps;
                    }
                    // The labels and pp.moveAmount are rewritten for every slider key, even a
                    // clamped one, and the key is reported as not consumed.
                    Label stayingLabel = Label.asLabel(ui.get(141));
                    stayingLabel.setText(new Text(pp.getArmies(sourceId) - cur));
                    pp.moveAmount = cur;
                    Label movingLabel = Label.asLabel(ui.get(139));
                    movingLabel.setText(new Text(pp.moveAmount));
                    consumed = false;
                }
                else
                {
                    consumed = false;
                }
                break;
            }
            // Screens 26 to 29 move to 17 to 20 without touching the HUD controls.
            case 26:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    pp.setScreen((byte) 17);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 27:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    pp.setScreen((byte) 18);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 28:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    pp.setScreen((byte) 19);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 29:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    pp.setScreen((byte) 20);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 30:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    pp.setScreen((byte) 22);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 31:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    pp.setScreen((byte) 23);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 33:
            case 35:
            {
                // Screens 33, 34 and 35 ignore the keys on a computer player's turn.
                if ((keyCode == 5 || keyCode == 20 || keyCode == 12) && !pp.getCurrentPlayer().cpu)
                {
                    applyButtonStates(false, false, false, true);
                    pp.setScreen((byte) 24);
                }
                else
                {
                    consumed = false;
                }
                break;
            }
            case 34:
                if ((keyCode == 5 || keyCode == 20 || keyCode == 12) && !pp.getCurrentPlayer().cpu)
                {
                    applyButtonStates(false, false, false, true);
                    pp.setScreen((byte) 25);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 38:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 27);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 39:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 28);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 40:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                    pp.setScreen((byte) 29);
                else
                    consumed = false;
                break;
            case 41:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                    pp.setScreen((byte) 30);
                else
                    consumed = false;
                break;
            case 43:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                    pp.setScreen((byte) 42);
                else
                    consumed = false;
                break;
            case 46:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    // With pp.saveOnExit set, the switch to screen 1 waits for tick: the commit
                    // runs on the next call and the screen change on the one after.
                    if (pp.saveOnExit)
                        resumePending = true;
                    else
                        pp.setScreen((byte) 1);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 47:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, true, true);
                    pp.setScreen((byte) 34);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 48:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, false, true);
                    pp.setScreen((byte) 35);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 49:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    applyButtonStates(false, false, false, true);
                    pp.setScreen((byte) 36);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 50:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 37);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 51:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 38);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 52:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    // Screen 52 leads to screen 28, the same target as screen 39.
                    pp.setScreen((byte) 28);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 53:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 39);
                }
                else
                {
                    consumed = false;
                }
                break;
            case 54:
                if (keyCode == 5 || keyCode == 20 || keyCode == 12)
                {
                    setRunButton(false);
                    setItemButtons(false);
                    pp.setScreen((byte) 40);
                }
                else
                {
                    consumed = false;
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Returns true only for key 27 on screen 13, and resets the slider repeat count on every call.
     */
    public final boolean isCancelKey(int keyCode)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final byte menuMode = pp.screen;
        boolean consumed = false;
        switch (menuMode)
        {
            case 13:
                if (keyCode == 27)
                    consumed = true;
                break;
            default:
                break;
        }
        repeatCount = 0;
        return consumed;
    }

    /**
     * Turns held slider keys into steps. On screens 25 and 37, keys 4, 3, 11 and 13 are counted:
     * the first repeat is ignored and each later one runs onKeyPressed, so repeats 1, 2, 3 give
     * nothing, a step, a step. Any other key resets the count.
     */
    public final boolean handleRepeatInput(int keyCode)
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        final byte menuMode = pp.screen;
        boolean fired = false;
        if (menuMode == 37 || menuMode == 25)
        {
            if (keyCode == 4 || keyCode == 3 || keyCode == 11 || keyCode == 13)
            {
                repeatCount++;
                if (repeatCount > 1)
                {
                    onKeyPressed(keyCode);
                    // fired reports that a step was taken, whatever onKeyPressed returned.
                    fired = true;
                }
            }
            else
            {
                repeatCount = 0;
            }
        }
        return fired;
    }

    /**
     * Prepares the HUD for a new turn: reinforcements, territory count, dialog text 0, status
     * labels and panel 6, in that order. For a computer player outside screens 4 and 6, it then
     * starts the state 3 turn announcement.
     */
    public final void reset()
    {
        final BattleState pp = Engine.getInstance().getBattleState();
        showArmiesToPlace();
        showTerritoryCount();
        showDialog(0);
        delayTimer = 0;
        refreshStatusPanels();
        // Sizes panel 6 to zero without changing phase.
        setTargetPanel(true);
        final byte menuMode = pp.screen;
        if (pp.getCurrentPlayer().cpu)
        {
            if (menuMode != 6 && menuMode != 4)
            {
                // setActionState runs first, so pendingText is null and state 3 builds the
                // announcement afresh with the 2000 ms blink timing.
                setActionState((byte) 0);
                pp.messageState = 3;
            }
        }
    }
}
