import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ActivationClient implements Runnable {

  // Asks the activation server on its own thread, so that the command thread goes on.
  public void connect() {
    new Thread(this).start();
  }

  // Sends the id; the server answers "true" to grant. answer stays null when no server answers.
  public void run() {
    String answer = null;
    try {
      String url = MainMIDlet.instance.getAppProperty("Activation-Server");
      HttpConnection c = (HttpConnection)Connector.open(url + "?id=" + Settings.storedId);
      InputStream in = c.openInputStream();
      answer = "";
      int ch;
      while ((ch = in.read()) != -1) {
        answer += (char)ch;
      }
      in.close();
      c.close();
    } catch (Exception e) {
      System.out.println("连接错误 " + e);
    }
    if ("true".equals(answer)) {
      SaveStore.saveRecord((Settings.storedId + "|" + true).getBytes());
      MainMIDlet.mainForm.append("激活成功");
      MainMIDlet.mainForm.addCommand(MainMIDlet.startCommand);
    } else {
      MainMIDlet.mainForm.append(answer == null ? "连接失败" : "激活失败");
      MainMIDlet.mainForm.addCommand(MainMIDlet.confirmCommand);
      MainMIDlet.mainForm.addCommand(MainMIDlet.exitCommand);
    }
  }
}
