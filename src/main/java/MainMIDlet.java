/*
 * MIDlet entry point that drives startup, the activation form and the game screen. The first
 * startApp builds a GameCanvas with a second argument of 0 and calls its startThread. initialize
 * then loads or seeds the saved record, sets the static instance, builds the main GameCanvas,
 * shows it and calls startLoop. commandAction handles the static form's commands: connect and
 * confirm each hand off to an ActivationClient, exit calls stopLoop and destroys the MIDlet, and
 * start shows the game screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet implements CommandListener {
  private GameCanvas gameScreen;
  public static MainMIDlet instance;
  public static  Form mainForm = new Form("激活");

  public static Command connectCommand = new Command("连接", Command.ITEM, 1);
  public static Command exitCommand = new Command("退出", Command.EXIT, 2);
  public static Command confirmCommand = new Command("确认", Command.ITEM, 1);
  public static Command startCommand = new Command("开始", Command.ITEM, 1);
  public static ActivationClient session;
  public static int startCount = 0;
  public void pauseApp() {
  }

  public void startApp() {

    // startCount limits the first-run branch to a single call; later startApp calls, as after a
    // pause, go to resume, which is empty.
    if (startCount==0) {
       //首次启动
       new GameCanvas(this,0).startThread();
      startCount++;
    } else {
      resume();
    }

  }

  public void exit() {
    gameScreen.stopLoop();
    Display.getDisplay(this).setCurrent(null);
    destroyApp(true);
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  public void commandAction(Command c, Displayable d) {
    if (c == connectCommand){
     // Clearing the form and removing connect and exit first means neither can be chosen again
     // while the client connects; this client is kept in session, unlike the one made for confirm.
     mainForm.deleteAll();
     mainForm.append("蓝鲸互动！");
     mainForm.removeCommand(connectCommand);
     mainForm.removeCommand(exitCommand);
     session = new ActivationClient();
     session.connect();
    }
    if (c == exitCommand){
      exit();
    }
    if (c == confirmCommand){
       mainForm.deleteAll();
       mainForm.removeCommand(confirmCommand);
       new ActivationClient().connect();
      }
      if (c == startCommand) {
          // A zero or negative arrowPhase is reset to 8 with autoSave set; a positive one is left
          // as it is.
          if(GameCanvas.arrowPhase==0||GameCanvas.arrowPhase<0){
            GameCanvas.arrowPhase = 8;
            GameCanvas.autoSave = true;
          }
          Display.getDisplay(this).setCurrent(gameScreen);
      }

  }

  public void initialize() {


mainForm.setCommandListener(this);
//记录格式: id|false
if(SaveStore.loadRecord()==null){
  SaveStore.saveRecord((Settings.storedId + "|" + false).getBytes());
}else {
  String s = new String(SaveStore.loadRecord());
  Settings.storedId = s.substring(0, s.indexOf("|"));
}
    instance = this;
    gameScreen = new GameCanvas(this);
    Display.getDisplay(this).setCurrent(gameScreen);
    gameScreen.startLoop();

  }

  public void resume() {
  }

  public void reinitialize(){
    this.initialize();
  }
  public void resumeGame() {
    resume();
  }

}
