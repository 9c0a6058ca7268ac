import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Shows only the commands that fit canvas.gameState; each handler removes the old pair and adds the
 * new one before changing state.
 */
public class BlackJack extends MIDlet implements CommandListener {
    Display display;
    dsCanvas canvas;
    private Command exitCommand =new Command("退出",Command.SCREEN,0); 
    private Command startCommand =new Command("开始",Command.SCREEN,1); 
    private Command quitCommand =new Command("不玩了",Command.SCREEN,0);
    private Command betCommand =new Command("开局",Command.SCREEN,1); 
    private Command hitCommand =new Command("要牌",Command.SCREEN,1); 
    private Command standCommand =new Command("开牌",Command.SCREEN,1); 
    private Command againCommand =new Command("再来",Command.SCREEN,1); 
    
    public BlackJack() {
        display = Display.getDisplay(this); 
        canvas =new dsCanvas(display);
        canvas.addCommand(startCommand); 
        canvas.addCommand(exitCommand); 
        canvas.setCommandListener(this); 
    }
    
    // canvas.gameState: 0 menu, 1 betting, 2 player's turn, 8 round over, 9 game over
    public void commandAction(Command command,Displayable displayable) 
    { 
        // Start is ignored while canvas.stopped is set.
        if(command==startCommand&&!canvas.stopped) 
        { 
            canvas.removeCommand(exitCommand); 
            canvas.removeCommand(startCommand); 
            canvas.addCommand(betCommand); 
            canvas.addCommand(quitCommand); 
            // The game is set up before the first deal, and only then does state become 1 so that
            // Bet and Quit apply.
            canvas.startBetting();
            canvas.prepareRound();
            canvas.gameState = 1;
            canvas.setCommandListener(this); 
        }
        else if(command==betCommand) 
        { 
            canvas.removeCommand(quitCommand); 
            canvas.removeCommand(betCommand); 
            canvas.addCommand(hitCommand); 
            canvas.addCommand(standCommand); 
            canvas.dealInitialCards();
            // The deal sets state 2 itself, and a two-card 21 ends the round at once.
            offerAgainIfRoundOver();
            canvas.setCommandListener(this); 
        }
        else if(command==hitCommand) 
        { 
        	
        	canvas.drawPlayerCard();
        	// drawPlayerCard() may end the round by changing state.
        	offerAgainIfRoundOver();
            canvas.setCommandListener(this);
            
        } 
        else if(command==standCommand)//停牌检查
        {
            canvas.setOpponentTurn();

        	// Same switch as after a hit, since setOpponentTurn() can also move state away from 2.
        	offerAgainIfRoundOver();
            canvas.setCommandListener(this);
		}
        else if(command==againCommand&&canvas.gameState==9)
        {
	        canvas.removeCommand(againCommand); 
	        canvas.removeCommand(quitCommand); 
	        canvas.addCommand(startCommand); 
	        canvas.addCommand(exitCommand); 
	        // After game over (9), Again goes back to the menu instead of dealing.
	        canvas.gameState = 0;
			canvas.setCommandListener(this);
        }
        else if(command==againCommand&&canvas.gameState==8)
        {
	        canvas.removeCommand(quitCommand); 
	        canvas.removeCommand(againCommand); 
	        canvas.addCommand(betCommand); 
	        canvas.addCommand(quitCommand);
	        // After a finished round (8), Again deals a fresh hand in the same game.
	        canvas.prepareRound();
	        canvas.gameState = 1;
			canvas.setCommandListener(this);
        }
        else if(command==quitCommand) 
        { 
            canvas.removeCommand(quitCommand);
            // In state 1 Quit sits beside Bet; in every other state beside Again, so that is the
            // one removed.
            if(canvas.gameState ==1) 
            	canvas.removeCommand(betCommand);
            else 
            	canvas.removeCommand(againCommand);
            canvas.addCommand(startCommand); 
            canvas.addCommand(exitCommand);
            canvas.gameState = 0;
            canvas.setCommandListener(this); 
        } 
        else if(command==exitCommand) 
        { 
            // notifyDestroyed does not call destroyApp, so cleanup runs here first.
            destroyApp(false); 
            notifyDestroyed(); 
        }
    } 
    // Only when the round has left state 2 do Hit and Stand give way to Again and Quit.
    void offerAgainIfRoundOver() {
        if(canvas.gameState!=2)
        {
            canvas.removeCommand(standCommand); 
            canvas.removeCommand(hitCommand); 
            canvas.addCommand(againCommand); 
            canvas.addCommand(quitCommand); 
        }
    }
    public void destroyApp(boolean unconditional) {
    	display.setCurrent(null); 
        canvas.endRun(); 
    }
    public void pauseApp () {
    	canvas.requestStop();
    }
    public void startApp()throws MIDletStateChangeException{
    	// startApp runs at launch and again after each pause.
    	canvas.startGame();
    }
    
}
