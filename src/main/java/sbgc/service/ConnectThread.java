/*
 * Connects to the board in a background thread by sweeping baud rates and parity until board info
 * is present. It then saves the working baud index, waits briefly for a device id on boards that
 * support it and marks the main view connected. When the firmware version is nonzero it reads all
 * parameters, starts the realtime data thread and warns if the application and firmware versions
 * differ. One worker is kept in a static field: initConnection interrupts the previous one first,
 * and an interrupt ends run() at its next sleep.
 */
package sbgc.service;

import gnu.io.SerialPort;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

public class ConnectThread extends Thread {

  static final Logger logger = Logger.getLogger(ConnectThread.class.getName());
  /**
   * 現在の接続処理スレッド。stopConnectionでinterruptされる。
   */
  private static ConnectThread worker = null;

  // コンストラクタを呼べないようにする
  private ConnectThread() {
  }

  @Override
  public void run() {

    Thread.currentThread().setName("ConnectThread");

    logger.info("Starting board connection..");

    // Cleared so the sweep below ends only once board info is set again for this connection.
    BoardInfo.setBoardInfo(null);
    /*
     * 前回接続時のBaudから試す
     */
    int lastBaudIndex = Integer.parseInt(Settings.get(Settings.LATEST_SERIAL_BAUD, "0"));
    SerialCommand cmdEmpty = new SerialCommand(0);
    SerialCommand cmdBoardInfo = new SerialCommand(SerialCommand.CMD_BOARD_INFO);
    try {
      // The board info request carries the word 7 when connect.BLE is set, otherwise 0; if writing
      // it fails, the request is still sent.
      cmdBoardInfo.writeWord(Settings.is("connect.BLE") ? 7 : 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The first sweep starts from the saved baud index and later sweeps start from 0. Each baud
    // rate costs two 300 ms tries, so with saved index 3 the rates from 3 onward are tried first,
    // then all of them again, until a reply arrives.
    while (BoardInfo.getBoardInfo() == null) {
      for (int baudIndex = lastBaudIndex; baudIndex < SerialPortService.SERIAL_BAUD_RATES.length; baudIndex++) {
        if (BoardInfo.getBoardInfo() != null) {
          break;
        }
        SerialPortService.setBaudIndex(baudIndex);

        for (int j = 0; j < 2; j++) {  // パリティなしとパリティありを順に試す
          if (BoardInfo.getBoardInfo() != null) {
            break;
          }
          // Each baud rate is tried without parity, then with even parity.
          SerialPortService.setParity(j == 0 ? SerialPort.PARITY_NONE : SerialPort.PARITY_EVEN);
          SerialCommandProcessor.sendCommand(cmdEmpty);
          SerialCommandProcessor.sendCommand(cmdBoardInfo);

          try {
            Thread.sleep(300);
          } catch (InterruptedException ignore) {
            // An interrupt that lands between sleeps stays pending and makes the next sleep throw,
            // so the sweep stops within one try without saving the baud index.
            return;  //stopConnectionが呼ばれた場合
          }
        }
      }
      lastBaudIndex = 0;
    }

    Settings.set(Settings.LATEST_SERIAL_BAUD, Integer.toString(SerialPortService.getBaudIndex()));
    Settings.save();

    BoardInfo info = BoardInfo.getBoardInfo();
    /* 対応ボードの場合は、deviceIdの取得を待つ */
    if (info != null) {
      // Boards with boardVer at least 0x1E get up to 30 × 100 ms for deviceId to be filled;
      // connection proceeds whether or not it arrives.
      if (info.boardVer >= 0x1E) {
        SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_READ_PROFILE_NAMES));
        // deviceIdがBoardInfoに保存されるのを待つ
        for (int i = 0; i < 30; i++) {
          if (info.deviceId == null) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ignore) {
              return;
            }
          } else {
            break;
          }
        }
      }
      VersionImpl frwVer = new VersionImpl(info.frwVer);
      CallaLinApp.mainView.setConnected(true);

      if (frwVer.getFullVer() != 0) {
        SerialCommandProcessor.readAllParams(-1);
        RealtimeDataThread.start();

        // Versions are compared after integer division by 100, so full versions 2673 and 2699
        // match while 2699 and 2700 do not.
        if ((CallaLinApp.version.getFullVer() / 100) != (frwVer.getFullVer() / 100)) {
          SwingUtilities.invokeLater(new Runnable() { // EDTで実行
            @Override
            public void run() {
              JOptionPane.showMessageDialog(null,
                  CallaLinApp.mainView.getResourceMap().
                  getString("error.version_mismatch", frwVer.toString(),
                          CallaLinApp.version.toString()),
                  CallaLinApp.mainView.getResourceMap().
                  getString("messageDialog.error.title"), JOptionPane.WARNING_MESSAGE);
            }
          });
        }
      }
    }
  }

  public static void initConnection() {
    stopConnection();
    worker = new ConnectThread();
    worker.start();
  }

  /**
   * Must not run on the Swing event thread, since invokeAndWait throws an Error there; other
   * exceptions are only logged. The port is reopened after delay ms only if serial communication
   * was active and a last port name is known.
   */
  public static void reconnect(int delay) {
    logger.info("Reconnecting to the board..");

    final boolean needReconnect = CallaLinApp.mainView.isSerialCommunicationActive();
    CallaLinApp.mainView.stopSerialCommunication();

    try {
      SerialPortService.disconnect();

      SwingUtilities.invokeAndWait(new Runnable() { // EDTで実行
        @Override
        public void run() {
          CallaLinApp.mainView.disconnect();
        }
      });

      final String portName = SerialPortService.getLatestPortName();
      if (needReconnect && portName != null) {
        Thread.sleep(delay);

        SwingUtilities.invokeAndWait(new Runnable() { // EDTで実行
          @Override
          public void run() {
            CallaLinApp.mainView.connect(portName, true);
          }
        });
      }
    } catch (Exception e) {
      logger.error(e.toString());
    }
  }

  public static void stopConnection() {
    if (worker != null) {
      synchronized (worker) {
        worker.interrupt();
      }
    }
  }

  public static Thread getThread() {
    return worker;
  }
}
