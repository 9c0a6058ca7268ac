/*
 * Runs a blackjack-style card game on a MIDP Canvas. A background thread repeatedly calls
 * updateFrame, which draws either an info screen or the card table into an off-screen image, then
 * repaints so that paint copies that image to the screen. The integer gameState drives the flow: 0
 * is the info screen, 1 is betting (keyPressed changes the bet here), 2 is the player's turn, 3 is
 * the opponent drawing, 4 to 6 are round results, and 8 and 9 follow once drawGameScreen has shown
 * a result. Each round, prepareRound picks a ten-card draw pile and dealCard takes cards from its
 * front. The total methods then set gameState and resultIndex and call settleBet to pay out.
 * startGame must be called after construction to make the canvas current and start the loop
 * thread.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//=======================================
//dsCanvas Class
//=======================================

public class dsCanvas extends Canvas implements Runnable {

    /**
     * Display passed to the constructor; startGame makes this canvas current on it.
     */
    Display displayRef;
    int canvasWidth;
    int canvasHeight;
    int boardX;
    int savedLineHeight;
    Font smallFont;
    int lineHeight;
    /**
     * Off-screen image the size of the canvas; every drawing method draws here, and paint only
     * copies it.
     */
    Image backBuffer;
    Graphics backGraphics;
    /**
     * Shared by all instances and used only by prepareRound to pick deck positions.
     */
    static Random random = new Random();
    /**
     * Loop flag for run. requestStop and endRun set it, and startGame clears it only when
     * checksPassed is true.
     */
    boolean stopped;
    /**
     * Starts true in the constructor and is cleared by either verify method; while false,
     * startGame keeps stopped set.
     */
    boolean checksPassed;
    Thread thread;
    boolean hasColor;
    boolean manyColors;
    int round;
    int centerX;
    int centerY;
    String textA;
    /**
     * Seventeen bytes filled in two steps by fillByteBuffers and finishByteBuffers, then turned
     * into textA.
     */
    byte bytesA[];
    String textB;
    byte bytesB[];
    Font boldSmallFont;
    Font boldMediumFont;
    Font boldLargeFont;
    /**
     * Animation counter shared by the info screen, which wraps it at 10, and the start screen,
     * which wraps it at 60.
     */
    int frameCounter;
    /**
     * 0 shows the info screen, values 1 to 9 show the table, and other values leave the last drawn
     * frame on screen.
     */
    int gameState;
    /**
     * Milliseconds run sleeps between frames; with 50, the loop runs at most about 20 frames per
     * second.
     */
    int frameDelay;
    String titleText;
    String startHint;
    String gameOverText;
    String speedPrompt;
    String happyText;
    String playAgainText;
    boolean paused;
    /**
     * now, minuteDigit and seconds are sampled on each info-screen frame; drawStartScreen reads
     * the last sampled values.
     */
    Calendar now;
    int minuteDigit;
    int seconds;
    int backgroundColor;
    int textColor;
    int highlightColor;
    int spareColorA;
    int spareColorB;
    int spareColorC;
    int spareColorD;
    int headerColor;
    int headerTextColor;
    int panelColor;
    int cardColor;
    int moneyColor;
    int foregroundColor;
    Image clubImage;
    Image diamondImage;
    Image heartImage;
    Image spadeImage;
    /**
     * Plain integer constants 0 to 9 used as literals everywhere; for example, index1 + index9 is
     * 10, the size of the draw pile.
     */
    final int index0 = 0;
    final int index1 = 1;
    final int index2 = 2;
    final int index3 = 3;
    final int index4 = 4;
    final int index5 = 5;
    final int index6 = 6;
    final int index7 = 7;
    final int index8 = 8;
    final int index9 = 9;
    /**
     * Indexed by rank 0 to 12: rank 0 is "2" and rank 12 is the ace.
     */
    final String cardLabels[] = {
        "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", 
        "Q", "K", "A"
    };
    /**
     * Same rank index as cardLabels. Face cards count 10, and the value 11 is what the total
     * methods use to recognise an ace.
     */
    final int cardValues[] = {
        2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 
        10, 10, 11
    };
    /**
     * True when the display has two colors or fewer; card drawing then uses outlines instead of
     * filled rounded cards.
     */
    boolean monochrome;
    int money;
    int bet;
    int row1Y;
    int row2Y;
    int row1TextY;
    int row2TextY;
    /**
     * Each hand has five slots; playerCount and opponentCount tell how many slots are filled.
     */
    int playerSuits[];
    int playerRanks[];
    int opponentSuits[];
    int opponentRanks[];
    /**
     * The full 52-card deck in suit-major order, rebuilt by every prepareRound.
     */
    int deckSuits[];
    int deckRanks[];
    /**
     * The ten cards picked for the round. dealCard always takes slot 0 and shifts the rest
     * forward.
     */
    int drawSuits[];
    int drawRanks[];
    int opponentCount;
    int playerCount;
    /**
     * High counts the first ace as 11, and low counts every ace as 1. A value of 0 means busted,
     * or for low, that the hand has no ace.
     */
    int opponentHigh;
    int opponentLow;
    int opponentBest;
    int playerHigh;
    int playerLow;
    int playerBest;
    String playerText;
    String opponentText;
    /**
     * Final totals, compared once the opponent stops drawing; playerTotal is fixed by
     * drawOpponentCard.
     */
    int opponentTotal;
    int playerTotal;
    /**
     * Controls which card slots drawGameScreen paints; prepareRound hides all slots.
     */
    boolean opponentVisible[];
    boolean playerVisible[];
    int randomIndex;
    Image currentCardImage;
    int cardX;
    int cardY;
    int cardWidth;
    int cardHeight;
    /**
     * Counts frames in state 3 so that the opponent draws on every fifth frame.
     */
    int drawDelay;
    boolean showCardImages;
    boolean showDivider;
    /**
     * Header text chosen by resultIndex after a round; it runs parallel to payoutMultipliers.
     */
    String resultMessages[] = {
        "\u5BF9\u65B9\u8D85\u8FC7!\u606D\u559C\uFF01", "\u4F60\u8F93\u4E86!\u52A0\u6CB9\uFF01", "\u5E78\u8FD021\u70B9!", "\u8D85\u8FC7\u4E86!", "\u6253\u5E73\u4E86!", "\u4F60\u8D62\u4E86!", 
        "\u5E78\u8FD021\u70B9!"
    };
    /**
     * settleBet first takes the bet away and then adds bet times this factor. Index 4 (tie)
     * refunds the bet, indices 0 and 5 pay double, and index 6 (two-card 21) pays ten times.
     * Example: money 5, bet 3, index 6 gives 5 - 3 + 30 = 32.
     */
    int payoutMultipliers[] = {
        2, 0, 0, 0, 1, 2, 10
    };
    /**
     * Index into resultMessages and payoutMultipliers, set by the total methods before each
     * settleBet call.
     */
    int resultIndex;

    public dsCanvas(Display display) {
        hasColor = false;
        manyColors = false;
        textA = new String();
        textB = new String();
        frameCounter = 0;
        frameDelay = 50;
        titleText = "\u5E78\u8FD021\u70B9";
        startHint = "\u70B9\u51FB\"\u5F00\u59CB\"\u8FDB\u5165\u6E38\u620F";
        gameOverText = "\u6E38\u620F\u7ED3\u675F!";
        speedPrompt = "\u9009\u62E9\u901F\u5EA6";
        happyText = "\u73A9\u5F97\u5F00\u5FC3\u70B9!";
        playAgainText = "\u4F60\u53EF\u4EE5\u518D\u73A9\u4E00\u6B21";
        cardX = 0;
        cardY = 0;
        cardWidth = 0;
        cardHeight = 0;
        drawDelay = 0;
        resultIndex = 0;
        displayRef = display;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // The back buffer is created once from the canvas size read here.
        backBuffer = Image.createImage(canvasWidth, canvasHeight);
        backGraphics = backBuffer.getGraphics();
        checksPassed = true;
        bytesA = new byte[17];
        bytesB = new byte[17];
        // The buffers must be filled before finishByteBuffers builds the strings from them; both
        // verify calls come after that, and either one can clear checksPassed.
        fillByteBuffers();
        // The medium font is used only when the screen is at least 200 by 200 pixels.
        if(canvasWidth >= 200 && canvasHeight >= 200)
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        else
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Every row position in layoutBoard is derived from this line height, which is the font
        // height plus one pixel.
        lineHeight = smallFont.getHeight() + 1;
        if(display.isColor())
            hasColor = true;
        if(display.numColors() > 4)
            manyColors = true;
        finishByteBuffers();
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        round = 0;
        verifyBytesB();
        boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        boldLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        savedLineHeight = lineHeight;
        verifyBytesA();
        // Displays with more than two colors get a blue background with a green table; the
        // monochrome palette uses only black and white.
        if(display.numColors() > 2)
        {
            monochrome = false;
            backgroundColor = 255;
            textColor = 0xffffff;
            highlightColor = 0xffff00;
            spareColorA = 0xffffff;
            spareColorB = 0;
            spareColorC = 0xffffff;
            spareColorD = 255;
            headerColor = 255;
            headerTextColor = 0xffffff;
            panelColor = 0x007f00;
            cardColor = 0;
            moneyColor = 0xffff00;
            foregroundColor = 0xffffff;
        } else
        {
            monochrome = true;
            backgroundColor = 0;
            textColor = 0xffffff;
            highlightColor = 0xffffff;
            spareColorA = 0xffffff;
            spareColorB = 0;
            spareColorC = 0xffffff;
            spareColorD = 0;
            headerColor = 0;
            headerTextColor = 0xffffff;
            panelColor = 0xffffff;
            cardColor = 0;
            moneyColor = 0;
            foregroundColor = 0;
        }
        // Runs last because it needs lineHeight, centerX and centerY; it also allocates the hand
        // and deck arrays that later dealing relies on.
        layoutBoard();
    }

    // Moves the next cards of the shuffled draw pile into the given hand, starting at toIndex
    void dealCard(int suits[], int ranks[], boolean visible[], int count, int toIndex)
    {
        for(int i = 0; i < count; i++)
        {
            suits[toIndex + i] = drawSuits[0];
            ranks[toIndex + i] = drawRanks[0];
            visible[toIndex + i] = true;
            // After each card, the pile shifts left by one so slot 0 holds the next card, while
            // slot 9 keeps its value. Example: pile A,B,...,J becomes B,...,J,J. Callers must keep
            // toIndex + count at 5 or below.
            for(int j = 1; j < index9 + 1; j++)
            {
                drawSuits[j - 1] = drawSuits[j];
                drawRanks[j - 1] = drawRanks[j];
            }
        }
    }

    /**
     * Maps suit 0 to 3 to the spade, diamond, club and heart images. Any other value, or an image
     * that failed to load, gives null, which is also left in currentCardImage.
     */
    Image getSuitImage(int suits[], int index)
    {
        currentCardImage = null;
        if(suits[index] == 0)
            currentCardImage = spadeImage;
        else
        if(suits[index] == index1)
            currentCardImage = diamondImage;
        else
        if(suits[index] == index2)
            currentCardImage = clubImage;
        else
        if(suits[index] == index3)
            currentCardImage = heartImage;
        return currentCardImage;
    }

    void settleBet()
    {
        money -= bet;
        money += bet * payoutMultipliers[resultIndex];
        // The stake returns to 1 after every settlement.
        bet = index1;
    }

    void drawStartScreen()
    {
        backGraphics.setColor(backgroundColor);
        backGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        backGraphics.setFont(boldSmallFont);
        backGraphics.setColor(highlightColor);
        // The heading cycles through three lines, each shown for 20 frames of a 60-frame loop.
        int y = centerY >> 1;
        if(frameCounter < 20)
            backGraphics.drawString(titleText, centerX, y, 17);
        else
        if(frameCounter < 40)
            backGraphics.drawString(happyText, centerX, y, 17);
        else
        if(frameCounter < 60)
            backGraphics.drawString("Sample Studio", centerX, y, 17);
        frameCounter++;
        frameCounter %= 60;
        y += boldSmallFont.getHeight();
        backGraphics.setColor(textColor);
        backGraphics.drawString(playAgainText, centerX, y, 17);
        y += boldSmallFont.getHeight();
        int remaining = 59 - seconds;
        String separator;
        if(remaining < 10)
            separator = ":0";
        else
            separator = ":";
        // Countdown built from the sampled clock. Example: minuteDigit 2 and seconds 5 give 4 - 2
        // = 2 and 59 - 5 = 54, shown as "in 2:54"; seconds 52 gives 7, so the ":0" separator
        // yields "in 2:07".
        backGraphics.drawString((new StringBuffer("in ")).append(index4 - minuteDigit).append(separator).append(59 - seconds).toString(), centerX, y, 17);
    }

    /**
     * Linear count of matches; prepareRound uses it as a membership test on the picked positions.
     */
    int countOccurrences(int value, int array[])
    {
        int count = 0;
        for(int index = 0; index < array.length; index++)
            if(array[index] == value)
                count++;
        return count;
    }

    void requestStop()
    {
        // run exits after finishing its current frame, and the thread then ends.
        stopped = true;
    }

    /**
     * Deals into the next free slot and re-evaluates, which may settle the round or hand over to
     * the opponent. playerCount must be below 5.
     */
    void drawPlayerCard()
    {
        dealCard(playerSuits, playerRanks, playerVisible, index1, playerCount);
        playerCount++;
        updatePlayerTotals();
    }

    void drawOpponentCard()
    {
        dealCard(opponentSuits, opponentRanks, opponentVisible, index1, opponentCount);
        opponentCount++;
        // Before the opponent is evaluated, the player's final total is fixed to the larger
        // non-busted count. Example: high 0 (busted) and low 18 give 18.
        if(playerHigh == 0)
            playerTotal = playerLow;
        else
        if(playerHigh > playerLow)
            playerTotal = playerHigh;
        else
            playerTotal = playerLow;
        playerText = String.valueOf(playerTotal);
        updateOpponentTotals();
    }

    void prepareRound()
    {
        resultIndex = 0;
        int i = 0;
        for(int j = 0; j < index4; j++)
        {
            for(int k = 0; k < 13; k++)
            {
                deckSuits[i] = j;
                deckRanks[i] = k;
                i++;
            }

        }
        int deckSize = deckRanks.length;
        // Draws ten distinct deck positions; -1 marks slots not yet used
        int usedIndices[] = new int[index1 + index9];
        for(int slot = 0; slot < usedIndices.length; slot++)
            usedIndices[slot] = -1;
        for(int cardNo = 0; cardNo < index9 + index1; cardNo++)
        {
            // Rejection sampling: redraws until the position is not already in usedIndices, so the
            // ten cards are distinct.
            do
                randomIndex = Math.abs(random.nextInt()) % deckSize;
            while(countOccurrences(randomIndex, usedIndices) > 0);
            drawSuits[cardNo] = deckSuits[randomIndex];
            drawRanks[cardNo] = deckRanks[randomIndex];
            usedIndices[cardNo] = randomIndex;
        }

        // Resets visibility, totals, text and counts, but leaves gameState, bet and money as they
        // are.
        for(int j1 = 0; j1 < index5; j1++)
        {
            playerVisible[j1] = false;
            opponentVisible[j1] = false;
        }

        opponentLow = opponentHigh = 0;
        playerLow = playerHigh = 0;
        opponentText = playerText = "";
        playerCount = opponentCount = 0;
    }

    /**
     * Writes fixed values into part of both buffers; finishByteBuffers writes further positions,
     * and the verify methods each test four of them.
     */
    void fillByteBuffers()
    {
        bytesB[12] = bytesB[index7] = 105;
        bytesA[2] = bytesA[index1] = bytesA[0] = 119;
        bytesB[16] = bytesB[index5] = bytesB[13] = 97;
        bytesA[13] = bytesA[3] = 46;
        bytesA[15] = bytesB[index8] = 111;
        bytesA[12] = bytesA[index5] = 115;
        bytesB[12] = bytesB[index7] = 105;
        bytesA[index9] = bytesA[index6] = 101;
        bytesB[14] = bytesB[15] = bytesB[index1 + 10] = bytesB[11] = bytesB[index1] = 99;
        bytesA[14] = bytesA[index1 + index9] = 99;
        bytesA[index8] = bytesA[index7] = 102;
        bytesB[index9] = bytesB[3] = 32;
    }

    void layoutBoard()
    {
        showCardImages = true;
        showDivider = true;
        // Full-size cards take a fifth of the width and are 1.5 times as tall as they are wide;
        // for example, 240 pixels wide gives 48 by 72.
        cardWidth = canvasWidth / index5;
        cardHeight = cardWidth + (cardWidth >> 1);
        row1Y = lineHeight + lineHeight;
        // The shift binds after the subtraction, so this is (height - lineHeight) / 2 +
        // lineHeight; for example, height 96 and lineHeight 13 give 41 + 13 = 54.
        row2Y = (canvasHeight - lineHeight >> 1) + lineHeight;
        row1TextY = row1Y + (cardHeight - 14 >> 1) - (smallFont.getHeight() >> 1) + smallFont.getHeight();
        row2TextY = row2Y + (cardHeight - 14 >> 1) - (smallFont.getHeight() >> 1) + smallFont.getHeight();
        // Smaller cards without suit images when two rows do not fit the screen
        if(cardHeight * 2 + lineHeight * 3 > canvasHeight)
        {
            // The shift amount is index2 + index1 = 3 because + binds tighter, so the width
            // becomes an eighth; for example, 128 gives 16, and the height becomes 16 + 4 = 20.
            cardWidth = canvasWidth >> index2 + index1;
            cardHeight = cardWidth + (cardWidth >> 2);
            showCardImages = false;
            row1Y -= 4;
            row2Y -= 4;
            row1TextY = row1Y;
            row2TextY = row2Y;
            // The divider is dropped when the first row of small cards reaches below the middle
            // line.
            if(row1Y + cardHeight > centerY + (lineHeight >> 1))
                showDivider = false;
        }
        // Shifts left by 2.5 card widths so that five cards are centered; for example, centerX 120
        // and cardWidth 48 give 120 - (96 + 24) = 0.
        boardX = centerX - ((cardWidth << 1) + (cardWidth >> 1));
        playerSuits = new int[index5];
        playerRanks = new int[index5];
        opponentSuits = new int[index5];
        opponentRanks = new int[index5];
        opponentCount = 0;
        playerCount = 0;
        opponentBest = 0;
        opponentHigh = 0;
        playerBest = 0;
        opponentTotal = 0;
        playerTotal = 0;
        playerHigh = 0;
        playerLow = 0;
        playerText = "";
        opponentText = "";
        opponentLow = 0;
        deckSuits = new int[52];
        deckRanks = new int[52];
        drawSuits = new int[index1 + index9];
        drawRanks = new int[index1 + index9];
        opponentVisible = new boolean[index5];
        playerVisible = new boolean[index5];
        // A failed load leaves the images null; getSuitImage then returns null, and drawGameScreen
        // skips the suit picture.
        try
        {
            clubImage = Image.createImage("/c.png");
            diamondImage = Image.createImage("/d.png");
            heartImage = Image.createImage("/h.png");
            spadeImage = Image.createImage("/s.png");
        }
        catch(IOException e) { }
    }

    void finishByteBuffers()
    {
        bytesB[0] = 40;
        bytesA[16] = 109;
        bytesB[2] = 41;
        bytesB[4] = 68;
        bytesA[4] = 100;
        bytesB[6] = 114;
        bytesA[11] = 116;
        bytesB[10] = 83;
        // Strings are built with the platform default encoding from the completed buffers.
        textA = new String(bytesA);
        textB = new String(bytesB);
    }

    void startBetting()
    {
        // Every new game starts with 5 units of money and a stake of 1.
        bet = index1;
        money = 5;
    }

    void updateFrame()
    {
        // Only the info screen samples the clock, once per frame.
        if(gameState == 0)
        {
            now = Calendar.getInstance();
            minuteDigit = now.get(Calendar.MINUTE) % 10;
            seconds = now.get(Calendar.SECOND);
            drawInfoScreen();
        } else
        if(gameState > 0 && gameState <= 9)
            drawGameScreen();
    }

    void drawInfoScreen()
    {
        backGraphics.setColor(backgroundColor);
        backGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        backGraphics.setFont(boldLargeFont);
        backGraphics.setColor(textColor);
        int y = centerY >> 2;
        backGraphics.drawString(titleText, centerX, y, 17);
        backGraphics.setFont(boldSmallFont);
        backGraphics.setColor(highlightColor);
        y += boldSmallFont.getHeight() + index2;
        backGraphics.drawString("Sample Studio", centerX, y + 10, 17);
        backGraphics.drawString("Email:info@studio.example", centerX, y + boldSmallFont.getHeight() + 12, 17);
        backGraphics.drawString("Version 1.0.2", centerX, (y + boldSmallFont.getHeight() + boldSmallFont.getHeight() + 12) + 12, 17);
        // Compares the value before the increment, so the start hint shows while the counter reads
        // 6 to 9, which is 4 of every 10 frames.
        if(frameCounter++ > 5)
        {
            backGraphics.setColor(textColor);
            int bottomY = canvasHeight - boldSmallFont.getHeight() - 6;
            backGraphics.drawString(startHint, centerX, bottomY, 17);
        }
        frameCounter %= 10;
    }

    // High total counts the first ace as 11, low total counts every ace as 1; a bust total becomes 0
    void updateOpponentTotals()
    {
        int aceCount = 0;
        int nonAceSum = 0;
        for(int j = 0; j < opponentCount; j++)
            if(cardValues[opponentRanks[j]] != 11)
                nonAceSum += cardValues[opponentRanks[j]];
            else
                aceCount++;

        if(aceCount != 0)
        {
            opponentHigh = 11 + (aceCount - 1) + nonAceSum;
            // The loop leaves opponentLow at nonAceSum + aceCount. Example: A, A, 9 gives
            // nonAceSum 9 and two aces, so high is 11 + 1 + 9 = 21 and low is 1 + 1 + 9 = 11.
            for(int l = 0; l < aceCount; l++)
                opponentLow = 1 + l + nonAceSum;

        } else
        {
            opponentHigh = nonAceSum;
            opponentLow = 0;
        }
        // Best is the high count unless an ace exists and the high count is over 21.
        if(opponentHigh >= opponentLow && (opponentLow == 0 || opponentHigh <= 21))
            opponentBest = opponentHigh;
        else
            opponentBest = opponentLow;
        if(opponentHigh > 21)
            opponentHigh = 0;
        if(opponentLow > 21)
            opponentLow = 0;
        // When one count is exactly 21, the other is dropped so that a single value is shown.
        if(opponentHigh == 21)
            opponentLow = 0;
        else
        if(opponentLow == 21)
            opponentHigh = 0;
        if(opponentHigh != 0 && opponentLow != 0)
            opponentText = (new StringBuffer(String.valueOf(opponentHigh))).append(" \u6216 ").append(opponentLow).toString();
        else
            opponentText = String.valueOf(opponentBest);
        // A two-card 21 for the opponent, while the player is not at 21, ends the round as a loss
        // with payout factor 0.
        if(opponentCount == 2 && playerTotal != 21 && (opponentHigh == 21 || opponentLow == 21))
        {
            gameState = index5;
            resultIndex = index2;
            settleBet();
        } else
        if((opponentHigh == 21 || opponentLow == 21) && opponentCount > 2 || opponentHigh >= 17 || opponentLow >= 17 || opponentCount == index5)
        {
            opponentText = String.valueOf(opponentBest);
            if(opponentHigh == 0)
                opponentTotal = opponentLow;
            else
            if(opponentHigh > opponentLow)
                opponentTotal = opponentHigh;
            else
                opponentTotal = opponentLow;
            opponentText = String.valueOf(opponentTotal);
            if(playerTotal > opponentTotal)
            {
                gameState = index4;
                resultIndex = index5;
            } else
            if(opponentTotal > playerTotal)
            {
                gameState = index5;
                resultIndex = index1;
            } else
            {
                gameState = index6;
                resultIndex = index4;
            }
            settleBet();
        } else
        if(opponentHigh == 0 && opponentLow == 0)
        {
            opponentText = String.valueOf(opponentBest);
            gameState = index4;
            resultIndex = 0;
            settleBet();
        } else
        if(opponentHigh > playerTotal && opponentHigh < 21 || opponentLow > playerTotal && opponentLow < 21)
        {
            opponentText = String.valueOf(opponentBest);
            gameState = index5;
            resultIndex = index1;
            settleBet();
        }
    }

    // Keeps the game loop from starting if the embedded byte text was altered
    void verifyBytesA()
    {
        if(bytesA[4] != 100 || bytesB[4] != 68 || bytesA[11] != 116 || bytesB[16] != 97)
            checksPassed = false;
    }

    void endRun()
    {
        // Same effect as requestStop.
        stopped = true;
    }

    void updatePlayerTotals()
    {
        // Uses the same high and low scheme as updateOpponentTotals, applied to the player's hand.
        int aceCount = 0;
        int nonAceSum = 0;
        for(int j = 0; j < playerCount; j++)
            if(cardValues[playerRanks[j]] != 11)
                nonAceSum += cardValues[playerRanks[j]];
            else
                aceCount++;

        if(aceCount != 0)
        {
            playerHigh = 11 + (aceCount - 1) + nonAceSum;
            for(int l = 0; l < aceCount; l++)
                playerLow = 1 + l + nonAceSum;

        } else
        {
            playerHigh = nonAceSum;
            playerLow = 0;
        }
        if(playerHigh >= playerLow && (playerLow == 0 || playerHigh <= 21))
            playerBest = playerHigh;
        else
            playerBest = playerLow;
        if(playerHigh > 21)
            playerHigh = 0;
        if(playerLow > 21)
            playerLow = 0;
        if(playerHigh == 21)
            playerLow = 0;
        else
        if(playerLow == 21)
            playerHigh = 0;
        if(playerHigh != 0 && playerLow != 0)
            playerText = (new StringBuffer(String.valueOf(playerHigh))).append(" \u6216 ").append(playerLow).toString();
        else
            playerText = String.valueOf(playerBest);
        // A two-card 21 wins right away with index 6, the tenfold payout.
        if(playerCount == 2 && (playerHigh == 21 || playerLow == 21))
        {
            gameState = index4;
            resultIndex = index6;
            settleBet();
        } else
        if(playerHigh == 0 && playerLow == 0)
        {
            playerText = String.valueOf(playerBest);
            gameState = index5;
            resultIndex = index3;
            settleBet();
        } else
        if((playerHigh == 21 || playerLow == 21) && playerCount > 2 || playerCount == index5)
        {
            playerText = String.valueOf(playerBest);
            gameState = index3;
            drawOpponentCard();
        }
    }

    void verifyBytesB()
    {
        // Tests four other buffer positions; any mismatch also clears checksPassed.
        if(bytesA[5] != 115 || bytesB[11] != 99 || bytesA[15] != 111 || bytesB[12] != 105)
            checksPassed = false;
    }

    void setOpponentTurn()
    {
        // In state 3, drawGameScreen draws the opponent's cards at its own pace; playerTotal is
        // fixed on the first draw.
        gameState = index3;
    }

    void dealInitialCards()
    {
        // The player takes the first two pile cards and the opponent the third. The counts are set
        // afterwards because dealCard does not change them, and updatePlayerTotals reads
        // playerCount. prepareRound must have run first.
        gameState = index2;
        dealCard(playerSuits, playerRanks, playerVisible, 2, 0);
        dealCard(opponentSuits, opponentRanks, opponentVisible, index1, 0);
        opponentVisible[0] = true;
        playerVisible[0] = true;
        playerVisible[index1] = true;
        playerCount = index2;
        opponentCount = index1;
        updatePlayerTotals();
    }

    void drawGameScreen()
    {
        backGraphics.setColor(panelColor);
        backGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        backGraphics.setColor(headerColor);
        backGraphics.fillRect(0, 0, canvasWidth, lineHeight - index2);
        backGraphics.setFont(smallFont);
        backGraphics.setColor(headerTextColor);
        if(gameState == index1)
            backGraphics.drawString((new StringBuffer("\u8D4C\u6CE8: $")).append(bet).toString(), centerX, 0, 17);
        else
        if(gameState == index3 || gameState == index2)
            backGraphics.drawString("Sample Studio", centerX, 0, 17);
        else
        if(money < index1)
        {
            money = 0;
            bet = 0;
            gameState = index9;
            backGraphics.drawString("\u6E38\u620F\u7ED3\u675F", centerX, 0, 17);
        } else
        {
            gameState = index8;
            backGraphics.drawString(resultMessages[resultIndex], centerX, 0, 17);
        }
        backGraphics.setFont(smallFont);
        backGraphics.setColor(foregroundColor);
        // Anchor 17 is TOP|HCENTER and 24 is TOP|RIGHT, so the label is centered and the total is
        // right-aligned.
        backGraphics.drawString("\u5BF9\u65B9", canvasWidth >> index1, lineHeight - index2, 17);
        if(gameState >= index3)
            backGraphics.drawString(opponentText, canvasWidth, lineHeight - index2, 24);
        // The pre-increment value must exceed 3, so the opponent draws when the counter reaches 4,
        // which is every fifth frame, about 250 ms apart at the default delay.
        if(gameState == index3 && drawDelay++ > 3)
        {
            drawDelay = 0;
            drawOpponentCard();
        }
        cardY = row1Y;
        // Once the first opponent card is shown, a face-down card is drawn in slot 1 first, so
        // that the card loop below paints over it when that slot becomes visible.
        if(opponentVisible[0])
            if(!monochrome)
            {
                backGraphics.setColor(foregroundColor);
                backGraphics.fillRoundRect(index1 + boardX + cardWidth, cardY, cardWidth - 2, cardHeight - 2, index3, index3);
                backGraphics.setColor(headerColor);
                backGraphics.fillRect(index1 + boardX + cardWidth + 1, cardY + 1, cardWidth - 4, cardHeight - 4);
            } else
            {
                backGraphics.setColor(cardColor);
                backGraphics.fillRect(index1 + boardX + cardWidth, cardY, cardWidth - 1, cardHeight - 1);
            }
        cardX = index1 + boardX;
        for(int i = 0; i < index5; i++)
        {
            backGraphics.setColor(foregroundColor);
            if(opponentVisible[i])
            {
                cardY = row1Y;
                int textY = row1TextY;
                currentCardImage = getSuitImage(opponentSuits, i);
                if(!monochrome)
                {
                    backGraphics.fillRoundRect(cardX, cardY, cardWidth - 2, cardHeight - 2, index3, index3);
                    if(currentCardImage != null && showCardImages)
                        backGraphics.drawImage(currentCardImage, (cardX + (cardWidth >> 1)) - 7 - 1, cardY + 1, 20);
                    backGraphics.setColor(cardColor);
                    backGraphics.drawString(cardLabels[opponentRanks[i]], (cardX + (cardWidth >> 1)) - 1, textY, 17);
                } else
                {
                    if(currentCardImage != null && showCardImages)
                        backGraphics.drawImage(currentCardImage, (cardX + (cardWidth >> 1)) - 7 - 1, cardY + 1, 20);
                    backGraphics.drawRect(cardX, cardY, cardWidth - 2, cardHeight - 2);
                    backGraphics.setColor(cardColor);
                    // In monochrome the rank label is drawn 2 pixels lower than in color.
                    backGraphics.drawString(cardLabels[opponentRanks[i]], (cardX + (cardWidth >> 1)) - 1, textY + index2, 17);
                }
            }
            cardX += cardWidth;
        }

        if(showDivider)
        {
            backGraphics.setColor(foregroundColor);
            backGraphics.drawLine(0, row2Y - 1, canvasWidth, row2Y - 1);
        }
        backGraphics.setColor(moneyColor);
        // Outside state 8 the pending bet is subtracted from the display; for example, money 5
        // with bet 2 shows "$3".
        if(gameState == index8)
            backGraphics.drawString((new StringBuffer("$")).append(money).toString(), 0, row2Y, 20);
        else
            backGraphics.drawString((new StringBuffer("$")).append(money - bet).toString(), 0, row2Y, 20);
        backGraphics.setColor(foregroundColor);
        backGraphics.drawString("\u73A9\u5BB6", canvasWidth >> 1, row2Y, 17);
        if(gameState >= index2)
            backGraphics.drawString(playerText, canvasWidth, row2Y, 24);
        cardX = index1 + boardX;
        for(int j = 0; j < index5; j++)
        {
            backGraphics.setColor(foregroundColor);
            if(playerVisible[j])
            {
                // Player cards sit one line below row2Y, under the label and money line.
                cardY = row2Y + lineHeight;
                int textY2 = row2TextY + lineHeight;
                currentCardImage = getSuitImage(playerSuits, j);
                if(!monochrome)
                {
                    backGraphics.fillRoundRect(cardX, cardY, cardWidth - 2, cardHeight - 2, index3, index3);
                    if(currentCardImage != null && showCardImages)
                        backGraphics.drawImage(currentCardImage, (cardX + (cardWidth >> 1)) - 7 - 1, cardY + 1, 20);
                    backGraphics.setColor(cardColor);
                    backGraphics.drawString(cardLabels[playerRanks[j]], (cardX + (cardWidth >> 1)) - 1, textY2, 17);
                } else
                {
                    if(currentCardImage != null && showCardImages)
                        backGraphics.drawImage(currentCardImage, (cardX + (cardWidth >> 1)) - 7 - 1, cardY + 1, 20);
                    backGraphics.drawRect(cardX, cardY, cardWidth - 2, cardHeight - 2);
                    backGraphics.setColor(cardColor);
                    backGraphics.drawString(cardLabels[playerRanks[j]], (cardX + (cardWidth >> 1)) - 1, textY2 + index2, 17);
                }
            }
            cardX += cardWidth;
        }

    }

    void startGame()
    {
        try
        {
            displayRef.setCurrent(this);
            // A run thread that has ended (after requestStop) cannot be started again.
            if(thread == null || !thread.isAlive())
            {
                thread = new Thread(this);
            }
            // A failed byte check leaves the loop flag set, so run returns at once.
            if(checksPassed)
                stopped = false;
            else
                stopped = true;
            // Starts the thread only when it is not running, so repeated calls do not start it
            // twice; any exception here is ignored.
            if(!thread.isAlive())
            {
                thread.start();
            }
        } catch(Exception e) { }
    }

    public void keyPressed(int keyCode)
    {
        // The bet is only changed while betting, and stays between 1 and money.
        int gameAction = getGameAction(keyCode);
        // Game actions map device-specific key codes to UP and DOWN.
        if(gameAction == DOWN)
        {
            if(gameState == index1 && bet > index1)
                bet--;
        } else
        if(gameAction == UP && gameState == index1 && bet < money)
            bet++;
    }

    protected void paint(Graphics g)
    {
        if(backBuffer != null)
        {
            // Anchor 20 is TOP|LEFT, so the buffer is copied at the origin.
            g.drawImage(backBuffer, 0, 0, 20);
        }
    }

    public void run()
    {
        while(!stopped)
        {
            Runtime runtime = Runtime.getRuntime();
            // Requests garbage collection when less than 5000 bytes are free.
            if(runtime.freeMemory() < 5000L)
            {
                runtime.gc();
            }
            updateFrame();
            repaint();
            // Blocks until the pending paint has finished, so the next updateFrame does not draw
            // into the buffer while it is being copied.
            serviceRepaints();
            try
            {
                Thread.sleep(frameDelay);
            }
            catch(InterruptedException e) { }
        }
    }

}
