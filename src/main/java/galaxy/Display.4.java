package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.AddonManager;
import unnamed.AlertDisplay;
import unnamed.ConnectionManager;
import unnamed.ConnectionReset;
import unnamed.ErrorInfo;
import unnamed.FormScreen;
import unnamed.ObjectRegistry;
import unnamed.RecordStore;
import unnamed.ResponseHandler;
import unnamed.Screen2;
import unnamed.ScreenListener;
import unnamed.ScreenManager2;
import unnamed.ServerSession;
import unnamed.SoundPlayer;
import unnamed.Theme;
import unnamed.Message;

public final class Display extends Canvas implements ScreenListener, Runnable, CommandListener, PublicKeys {
   public static int connectionState;
   private static int mode;
   private int frameCount;
   public static int screenWidth;
   public static int screenHeight;
   public static String authToken;
   private String host;
   private String channelName;
   private String authKey;
   private String appVersion;
   private static String defaultHost;
   private String partId;
   public static String clientVersion;
   private String password;
   private boolean connected;
   public static long hashSeedA;
   private static long elapsedTime;
   public static long gameTimeMillis;
   private static Log midlet;
   public static Display instance;
   private static FakeDisplay display;
   private static Displayable currentScreen;
   public boolean running;
   private boolean canvasActive;
   private long keyRepeatDelay;
   private long longPressMillis = 500L;
   private long minFrameMillis = 50L;
   private long idleStart;
   private static ServerSession logWriter;
   public static boolean active;
   private int cursorX;
   private Image logoImage;
   private Image backImage;
   private int frameCount2;
   private static ObjectRegistry chatManager;
   private boolean joined;
   private boolean awaitingInput;
   private int errorCode;
   private String lastCommandText;
   private boolean autoJoin;
   private int itemCount;
   private int ackCount;
   private int cursorIndex2;
   private int itemHeight;
   public int screenState;
   private int defaultMode;
   private static String lastMessage;
   public static String appTitle;
   public FormScreen mainMenu;
   private static FormScreen aboutScreen;
   public FormScreen chatScreen;
   private FormScreen channelScreen;
   public static Theme chatView;
   public static SoundPlayer chatDisplay;
   private boolean hasChangedFlag;
   private InputHandler musicTrack;
   private InputHandler keyHandler;
   public static ConnectionManager connection;
   private int activeIndex = -1;
   private int idleTimeoutMs = 60000;
   private Message currentCommand;
   private final Vector defaultItems = new Vector();
   private int hashState;
   private int checksum;
   private int bytesSent;
   private int accessLevel = 1;
   private int cursorIndex;
   private boolean autoHideMenu;
   private String roomTitle;
   private String passwordText;
   private String nickPrefix;
   private boolean hintVisible;
   private long lastEmoTime;
   private static String connectTarget;
   private static String[] fallbackServers;
   private int attempts;
   private boolean channelOpen;

   private void openUrl(String url, Screen2 returnScreen) {
      this.clearInputState();
      StringBuffer buffer = (new StringBuffer()).append(url);
      Message command = this.currentCommand;
      String query = "&userID=" + this.nickPrefix + "&password=" + this.passwordText;
      if(command != null && command instanceof ErrorInfo && command != chatManager.getDefault()) {
         query = query + "&usercur=" + command.getId();
      }

      String fullUrl = buffer.append(query).toString();
      if(!connection.isOpen()) {
         connection.open();
      } else {
         String requestUrl = connection.buildRequestUrl(fullUrl, (ResponseHandler)null);
         if(Painter.sameText(connection.getLastUrl(), requestUrl)) {
            connection.forceReload();
         }
      }

      connection.setReturnScreen(returnScreen);
      connection.setActive(true);
      connection.load(fullUrl);
      if(returnScreen == this.mainMenu || returnScreen != null && returnScreen.getParent() == this.mainMenu) {
         connection.setMenuReturn(true);
         connection.setBackEnabled(true);
      }

      this.applyItemUpdate(new String[]{"", "", "-100 0", ""});
   }

   public static void dispatchEvent(Object target) {
      instance.clearInputState();
      chatDisplay.stop();
      if(target == null) {
         Object current;
         if((current = ScreenManager2.getCurrent()) != null) {
            if(!ScreenManager2.isShown(current)) {
               ScreenManager2.show(current);
            }

         }
      } else {
         if(instance.screenState == 2 && target == instance.mainMenu) {
            instance.screenState = 3;
         }

         if(instance.screenState != 3 && instance.screenState != 2 && target == instance.mainMenu) {
            target = null;
         } else if(ScreenManager2.hasPending()) {
            target = ScreenManager2.getCurrent();
         }

         ScreenManager2.show(target);
      }
   }

   public static void stopPolling() {
      if(instance.screenState == 3) {
         connection.close();
      } else {
         chatDisplay.stop();
         int savedMode = Settings.displayMode;
         boolean savedFlag = Settings.displayFlag;
         Settings.displayMode = 0;
         Settings.displayFlag = false;
         instance.applyItemUpdate(new String[]{"", "", "-100 " + 10086 + " url -1", Strings.get(Strings.urlTitle)});
         Settings.displayMode = savedMode;
         Settings.displayFlag = savedFlag;
      }
   }

   public final void saveRegistration(String data) {
      String[] parts = Painter.split(data);
      Settings.userId = Painter.parseInt(parts[0]);
      Settings.password = parts[1];
      Settings.userName = parts[2];
      Settings.save();
      this.roomTitle = parts[2];
      this.passwordText = parts[1];
      this.nickPrefix = parts[0];
      Log.sout("save register");
   }

   public static String getAppFlag() {
      return "1";
   }

   private void sendUserCommand() {
      this.sendCommand((new StringBuffer("USER ")).append(this.nickPrefix).append(" ").append(this.passwordText).append(" ").append(this.roomTitle).append(" ").append(getUserSuffix(null)).toString());
      if(this.connected) {
         this.sendCommand((new StringBuffer("PARTNER ")).append(this.partId).toString());
         this.sendCommand((new StringBuffer("REFERER ")).append(this.password).toString());
         this.sendPhoneInfo();
         this.connected = false;
      }

   }

   private void sendPhoneInfo() {
      this.sendCommand((new StringBuffer("PHONE :")).append(getDeviceInfo()).toString());
   }

   public static String getDeviceInfo() {
      String info = "";
      if(System.getProperty("microedition.platform") != null) {
         String platform = System.getProperty("microedition.platform");
         info = info + platform + " ";
      }

      String withFeature;
      String result;
      checkM3g: {
         info = info + "rms=" + RecordStore.getAvailableSize() + " ";
         Runtime runtime;
         long memory = (runtime = Runtime.getRuntime()).freeMemory();
         info = info + "heapfree=" + memory + " ";
         memory = runtime.totalMemory();
         info = info + "heaptotal=" + memory + " ";
         info = info + "screen=" + screenWidth + "x" + screenHeight + " ";

         try {
            Class.forName("javax.microedition.m3g.Graphics3D");
            withFeature = info + "jsr-184 ";
         } catch (Throwable e) {
            break checkM3g;
         }

         info = withFeature;
      }

      checkBluetooth: {
         try {
            Class.forName("javax.bluetooth.LocalDevice");
            withFeature = info + "jsr-82 ";
         } catch (Throwable e) {
            break checkBluetooth;
         }

         info = withFeature;
      }

      checkFileApi: {
         try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            withFeature = info + "jsr-75 ";
         } catch (Throwable e) {
            break checkFileApi;
         }

         info = withFeature;
      }

      String[] contentTypes = Manager.getSupportedContentTypes((String)null);
      int index = 0;

      while(true) {
         if(index < contentTypes.length) {
            if(!contentTypes[index].equals("audio/mpeg")) {
               ++index;
               continue;
            }

            result = info + "mp3 ";
         } else {
            result = info;
         }

         return result;
      }
   }

   public final void sendSms(String message) {
      this.sendCommand((new StringBuffer("SMS ")).append(message).toString());
   }

   public final void joinChannel(String channel) {
      aboutScreen.clear();
      this.joined = true;
      chatManager.select(Settings.userId);
      this.sendCommand((new StringBuffer("JOIN ")).append(channel == null?"":channel).toString());
      this.autoHideMenu = true;
      this.autoJoin = true;
      this.channelOpen = false;
      logWriter.setState(6);
   }

   private void sendListCommands(String channel) {
      AddonManager.load();
      this.sendCommand((new StringBuffer("FWLISTVER ")).append(Settings.friendListVersion).toString());
      Vector items;
      (items = this.defaultItems).removeAllElements();
      if(Settings.addonsChanged) {
         Settings.refreshAddons();
      }

      this.sendCommand((new StringBuffer("ADDONS ")).append(Settings.addonList).toString());
      this.sendCommand((new StringBuffer("MYADDONS ")).append(Settings.myAddonList).toString());
      this.joinChannel(channel);
      if(this.hintVisible) {
         this.sendPhoneInfo();
         this.hintVisible = false;
      }

   }

   private void sendEmote(int emote, String target, String text) {
      String targetPart = "";
      if(target != null) {
         targetPart = " " + target + " ";
      }

      String textPart;
      if(text == null) {
         textPart = "";
      } else {
         textPart = " :" + text;
      }

      this.sendCommand((new StringBuffer("EMO ")).append(String.valueOf(emote)).append(targetPart).append(textPart).toString());
      this.lastEmoTime = System.currentTimeMillis();
   }

   private void computeHash() {
      this.checksum = 0;

      for(int index = 0; index < lastMessage.length(); ++index) {
         this.checksum = (this.checksum << 8) + lastMessage.charAt(index);
      }
   }

   public static boolean hasSession() {
      return connection.hasPage();
   }

   public static boolean isSocketOpen() {
      return logWriter.isConnected();
   }

   private boolean retryLogin() {
      return this.login((String)null);
   }

   private boolean login(String target) {
      // try the given server, then the default one, then the two fallback servers
      while(true) {
         this.disconnect();
         AlertDisplay.setTarget(null);
         this.defaultMode = this.screenState;
         this.screenState = 3;
         if(target == null) {
            target = this.appVersion;
         }

         ScreenManager2.clear();
         ScreenManager2.setScreen(null, 0);
         this.musicTrack.setEnabled(true);
         connectTarget = target;
         logWriter.connect(this.authKey, connectTarget, 2048);

         while(logWriter.getStatus() == 0) {
            Painter.sleep(this.minFrameMillis);
            pollNetwork();
         }

         if(logWriter.getStatus() > 0) {
            lastMessage = null;
            this.itemCount = 0;
            this.ackCount = 0;
            this.errorCode = 0;
            this.lastCommandText = null;
            this.hasChangedFlag = false;
            this.hashState = 0;
            this.accessLevel = 5;
            this.bytesSent = 0;
            this.cursorIndex = 0;
            this.checksum = 0;
            logWriter.setActive(true);
            this.attempts = 0;
            connection.setEnabled(false);
            connection.reset();
            this.frameCount2 = 0;
            this.channelScreen.clear();
            this.selectItem(0, null);
            logWriter.start();
            chatView.reset();
            ConnectionReset.reset();
            return true;
         }

         if(Painter.sameText(target, this.appVersion)) {
            target = fallbackServers[0];
         } else if(Painter.sameText(target, fallbackServers[0])) {
            target = fallbackServers[1];
         } else {
            break;
         }
      }

      ScreenManager2.clear();
      String title;
      String message;
      if(Settings.userId == 0) {
         title = Strings.get(Strings.error);
         message = Strings.get(Strings.connectFailed);
         ScreenManager2.showAlert(title, message, ScreenManager2.getCurrent(), false);
      } else {
         message = Strings.get(Strings.serverUnavailable) + "<br>" + Strings.get(Strings.error) + ": " + logWriter.getError();
         title = Strings.get(Strings.error);
         ScreenManager2.showAlert(title, message, ScreenManager2.getCurrent(), false);
         ScreenManager2.setAlertTimeout(-10);
      }

      this.disconnect();
      FormScreen nextScreen;
      if(this.screenState == 3) {
         nextScreen = this.mainMenu;
      } else {
         nextScreen = null;
      }

      ScreenManager2.getAlert().setNext(nextScreen);
      return false;
   }

   private void disconnect() {
      this.channelOpen = false;
      this.awaitingInput = false;
      if(!logWriter.isClosed()) {
         this.sendCommand("QUIT :ds");
         logWriter.flush();
         logWriter.close();
         logWriter.reset();
         this.clearSession();
         this.joined = false;
      }
   }
}
