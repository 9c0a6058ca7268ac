/*
 * Drives the BlackJack MIDlet headlessly under MicroEmulator. It fires the MIDlet's own Command
 * objects through commandAction, sends game-action keys to the canvas, and then checks canvas
 * fields and sorted soft-key labels. Every test reuses the MIDlet that is current, so launch and
 * backToMenu keep it at gameState 0 between tests. Rounds are made repeatable by overwriting the
 * draw pile after Start and before Bet. Settlement finishes on its own, so tests poll with waitFor
 * until gameState reaches 8 or 9.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives BlackJack as MicroEmulator runs it: its own commands, keys sent to the canvas. */
public class BlackJackTest {
    /**
     * Shared with earlier tests through MIDletBridge, not created fresh each time, unless an
     * earlier test destroyed it.
     */
    BlackJack midlet;
    dsCanvas canvas;

    @Before
    public void launch() {
        // Starts the emulator only when no BlackJack is current, as on the first test or after the
        // exit test; otherwise the same MIDlet and canvas are reused.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof BlackJack))
            Headless.main(new String[] {"--appclassloader", "system", "BlackJack"});
        midlet = (BlackJack) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    @After
    public void backToMenu() throws Exception {
        // After the exit test the current MIDlet is no longer this one, so there is nothing to
        // reset.
        if (MIDletBridge.getCurrentMIDlet() != midlet)
            return;
        // A round still in play (state 2) is stood first, so the wait below can end in an end
        // state.
        if (canvas.gameState == 2)
            press("standCommand");
        waitFor(() -> canvas.gameState <= 1 || canvas.gameState >= 8);
        // Quit from betting (1) or an end state (8 or above) returns to 0, as
        // quitGoesBackToTheMenu shows.
        if (canvas.gameState != 0)
            press("quitCommand");
    }

    void press(String name) throws Exception {
        // Command fields are read by name through reflection, so a misspelt name fails with
        // NoSuchFieldException rather than at compile time.
        Field field = BlackJack.class.getDeclaredField(name);
        field.setAccessible(true);
        midlet.commandAction((Command) field.get(midlet), canvas);
    }

    void key(int gameAction) {
        // Maps a game action such as Canvas.UP to the key code keyPressed expects.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    String softKeys() throws Exception {
        // getCommands is not public on Displayable, so it is opened through reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        // A TreeSet sorts the labels, so the expected strings do not depend on the order commands
        // were added.
        TreeSet<String> labels = new TreeSet<>();
        for (Object command : (Vector<?>) getCommands.invoke(canvas))
            labels.add(((Command) command).getLabel());
        return labels.toString();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times at 25 ms, about five seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(25);
        // Checks once more after the loop, so a condition that never held fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Writes the shuffled draw pile: the player's two cards, the opponent's, then the cards to come. */
    void stack(int... ranks) {
        // Only the first ranks.length slots are overwritten, and suits cycle 0 to 3 by position.
        for (int i = 0; i < ranks.length; i++) {
            canvas.drawRanks[i] = ranks[i];
            canvas.drawSuits[i] = i % 4;
        }
    }

    // Ranks index cardLabels: 0 is "2", 8 is "10", 11 is "K", 12 is "A".
    static final int TWO = 0, THREE = 1, FIVE = 3, SIX = 4, SEVEN = 5, EIGHT = 6, TEN = 8, KING = 11, ACE = 12;

    /** From the menu: Start, deal the given pile, Bet, then Hit the given times and Stand if still playing. */
    int playRound(int hits, int... ranks) throws Exception {
        press("startCommand");
        // Must run after Start and before Bet, because Bet deals from this pile.
        stack(ranks);
        press("betCommand");
        for (int i = 0; i < hits; i++)
            press("hitCommand");
        // Stand is pressed only while the round is still in play; a bust or a dealt 21 has already
        // ended it.
        if (canvas.gameState == 2)
            press("standCommand");
        waitFor(() -> canvas.gameState >= 8);
        return canvas.money;
    }

    @Test
    public void launchShowsTheInfoScreenWithStartAndExit() throws Exception {
        assertSame(canvas, midlet.display.getCurrent());
        assertEquals("[开始, 退出]", softKeys());
        assertEquals(0, canvas.gameState);
        assertTrue(canvas.thread.isAlive());
    }

    @Test
    public void startSetsUpTheGameForBetting() throws Exception {
        press("startCommand");
        assertEquals(5, canvas.money);
        assertEquals(1, canvas.bet);
        assertEquals(1, canvas.gameState);
        assertEquals("[不玩了, 开局]", softKeys());
    }

    @Test
    public void upAndDownKeepTheBetBetweenOneAndTheMoney() throws Exception {
        press("startCommand");
        // DOWN at 1 keeps the bet at 1, and six UPs stop at money 5, so the bet stays within 1 to
        // money.
        key(Canvas.DOWN);
        assertEquals(1, canvas.bet);
        for (int i = 0; i < 6; i++)
            key(Canvas.UP);
        assertEquals(5, canvas.bet);
        key(Canvas.DOWN);
        assertEquals(4, canvas.bet);
    }

    @Test
    public void betDealsTwoCardsToThePlayerAndOneToTheOpponent() throws Exception {
        press("startCommand");
        // Player gets 2 and 3, shown as "5"; the opponent gets FIVE.
        stack(TWO, THREE, FIVE);
        press("betCommand");
        assertEquals(2, canvas.playerCount);
        assertEquals(1, canvas.opponentCount);
        assertEquals(FIVE, canvas.opponentRanks[0]);
        assertEquals("5", canvas.playerText);
        assertEquals(2, canvas.gameState);
        assertEquals("[开牌, 要牌]", softKeys());
    }

    @Test
    public void aTwoCardTwentyOneOnTheDealPaysTenTimesOnceAndEndsTheRound() throws Exception {
        press("startCommand");
        // Ace and King make 21 on the deal, so Bet alone ends the round: 5 minus the 1 stake plus
        // 10 gives 14.
        stack(ACE, KING, TEN, SEVEN);
        press("betCommand");
        assertEquals("[不玩了, 再来]", softKeys());
        waitFor(() -> canvas.gameState == 8);
        assertEquals(14, canvas.money);
        assertEquals("幸运21点!", canvas.resultMessages[canvas.resultIndex]);
    }

    @Test
    public void hitDrawsOneCardAndABustLosesTheBet() throws Exception {
        press("startCommand");
        // 2 + 3 + 10 = 15 after one Hit; the King then makes 25, a bust, so money falls to 4.
        stack(TWO, THREE, FIVE, TEN, KING);
        press("betCommand");
        press("hitCommand");
        assertEquals(3, canvas.playerCount);
        assertEquals("15", canvas.playerText);
        assertEquals("[开牌, 要牌]", softKeys());
        press("hitCommand");
        assertEquals("[不玩了, 再来]", softKeys());
        waitFor(() -> canvas.gameState == 8);
        assertEquals(4, canvas.money);
    }

    @Test
    public void standLetsTheOpponentDrawToSeventeenAndTheHigherTotalWinsTwice() throws Exception {
        // Player 18 against opponent 10 + 7 = 17, which stops before the King; 5 - 1 + 2 = 6.
        assertEquals(6, playRound(0, TEN, EIGHT, TEN, SEVEN, KING));
        assertEquals(2, canvas.opponentCount);
        assertEquals("17", canvas.opponentText);
        assertEquals("[不玩了, 再来]", softKeys());
    }

    @Test
    public void againDealsAFreshRoundOrAfterGameOverGoesBackToTheMenu() throws Exception {
        playRound(0, TEN, EIGHT, TEN, SEVEN);
        press("againCommand");
        assertEquals(1, canvas.gameState);
        assertEquals(0, canvas.playerCount);
        assertEquals("[不玩了, 开局]", softKeys());
        // Five UPs raise the bet to all 6, so a 12 losing to 18 leaves money 0 and gameState 9.
        for (int i = 0; i < 5; i++)
            key(Canvas.UP);
        stack(TEN, TWO, TEN, EIGHT);
        press("betCommand");
        press("standCommand");
        waitFor(() -> canvas.gameState == 9);
        assertEquals(0, canvas.money);
        // Again from game over returns to the menu, and Start restores money to 5.
        press("againCommand");
        assertEquals(0, canvas.gameState);
        assertEquals("[开始, 退出]", softKeys());
        press("startCommand");
        assertEquals(5, canvas.money);
    }

    @Test
    public void quitGoesBackToTheMenuFromBettingAndAfterARound() throws Exception {
        press("startCommand");
        press("quitCommand");
        assertEquals(0, canvas.gameState);
        assertEquals("[开始, 退出]", softKeys());
        playRound(0, TEN, EIGHT, TEN, SEVEN);
        press("quitCommand");
        assertEquals(0, canvas.gameState);
        assertEquals("[开始, 退出]", softKeys());
    }

    @Test
    public void exitEndsTheRunLoopAndDestroysTheMIDlet() throws Exception {
        // The next test's launch must start a new MIDlet, because this one is destroyed.
        press("exitCommand");
        assertTrue(canvas.stopped);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseStopsTheRunLoopAndResumeRunsItAgain() throws Exception {
        // Kept aside because startApp puts a new thread in canvas.thread; join waits up to 2 s for
        // pause to end this one.
        Thread runLoop = canvas.thread;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        runLoop.join(2000);
        assertFalse(runLoop.isAlive());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(canvas.thread.isAlive());
        playRound(0, TEN, EIGHT, TEN, SEVEN);
    }

    @Test
    public void acesCountElevenUntilThatWouldBust() throws Exception {
        press("startCommand");
        // One ace counts 11 while the total stays at 21 or below: 12 or 2, then with FIVE 17 or 7.
        // With the KING, 11 would give 27, so both aces count 1 and the total is 17.
        stack(ACE, ACE, TEN, FIVE, KING);
        press("betCommand");
        assertEquals("12 或 2", canvas.playerText);
        press("hitCommand");
        assertEquals("17 或 7", canvas.playerText);
        press("hitCommand");
        assertEquals("17", canvas.playerText);
        assertEquals(2, canvas.gameState);
    }

    @Test
    public void opponentSettlements() throws Exception {
        // Its bust pays twice the bet; equal totals return the stake.
        assertEquals(6, playRound(0, TEN, EIGHT, TEN, SIX, KING));
        press("quitCommand");
        // 18 against 18 returns the stake, leaving 5.
        assertEquals(5, playRound(0, TEN, EIGHT, TEN, EIGHT));
        press("quitCommand");
        // It stops drawing once it leads, below 17.
        assertEquals(4, playRound(0, TEN, TWO, FIVE, EIGHT, KING));
        assertEquals("13", canvas.opponentText);
        press("quitCommand");
        // Its two-card 21 wins, unless the player holds 21 too.
        assertEquals(4, playRound(0, TEN, EIGHT, ACE, KING));
        press("quitCommand");
        assertEquals(5, playRound(1, FIVE, SIX, ACE, TEN, KING));
    }
}
