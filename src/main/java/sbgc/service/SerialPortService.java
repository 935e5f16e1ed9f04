/*
 * Opens, configures and closes one serial port held in a static field, and lists the serial ports
 * that the RXTX library reports. connect looks up the port by name and rejects one that is already
 * owned. It then opens the port with a 2000 ms timeout and applies the current baud rate and
 * parity. Changing either setting later reapplies both to the open port under its lock. The baud
 * rate is picked by index into SERIAL_BAUD_RATES.
 */
package sbgc.service;

import gnu.io.CommPortIdentifier;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import sbgc.object.Sprav;
import sbgc.utils.Log;

import callalin.CallaLinApp;

public class SerialPortService {

	static final Log logger = new Log(Logger.getLogger(SerialPortService.class.getName()));
	static SerialPort serialPort = null;
	static boolean loaded = false;
	static boolean portOpened = false;
	/**
	 * Set by connect and left unchanged by disconnect, so it keeps the last port that was opened.
	 */
	private static String latestPortName = null;

	// data rates in bits per second
	public static int[] SERIAL_BAUD_RATES = { 115200, 57600, 38400, 19200, 9600, 256000 };
	/**
	 * Index into SERIAL_BAUD_RATES; the starting value 0 selects 115200.
	 */
	private static int baudIndex = 0;
	private static int parity = SerialPort.PARITY_NONE;

	public static void initSerialPortService() throws Exception {
		if(loaded) return;
	}
	
	public static void connect(String portName) throws Exception {
		CommPortIdentifier portIdentifier = null;
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
		} catch (Exception e) {
			throw new Exception(CallaLinApp.getResourceMap().getString("error.cant_open_port", portName));
		}
		if(portIdentifier.isCurrentlyOwned())
			throw new Exception(CallaLinApp.getResourceMap().getString("error.port_occupied", portName));
		// The open call names SerialReader's class as the owner and waits up to 2000 ms for the
		// port.
		RXTXPort port = portIdentifier.open(SerialCommandProcessor.SerialReader.class.getName(), 2000);
		if ( port instanceof SerialPort ) {
			SerialPortService.serialPort = port;
			// Baud rate and parity are applied before the port is marked as open.
			updateSerialPortParams();
			portOpened = true;
			latestPortName = portName;
			logger.info("Opened "+portName);
        } else {
        	throw new Exception("This port type not supported: "+portName);
        }
	}
	
	/**
	 * Does nothing while no port is open. Configuration errors are only logged.
	 */
	public static void updateSerialPortParams() {
		if(serialPort != null)
		synchronized (serialPort) {
			try {
				// 8 data bits, 1 stop bit and the configured parity
				serialPort.setSerialPortParams(SERIAL_BAUD_RATES[baudIndex], SerialPort.DATABITS_8, SerialPort.STOPBITS_1, parity);
			} catch (Exception e) {
				logger.error("Error configuring serial port: " + e.toString());
			}
		}	
	}
	
	public static void disconnect() throws Exception {
		if(SerialPortService.serialPort != null)
		synchronized (serialPort) {
			logger.info("Removing event listener..");
			// The listener is removed before the port is closed. Holding the port's lock makes a
			// concurrent updateSerialPortParams wait.
			serialPort.removeEventListener();
			logger.info("Closing serial port..");
			serialPort.close();
			portOpened = false;
			SerialPortService.serialPort = null;
			logger.info("Serial port disconnected.");
		}	
	}
	
	/**
	 * An index out of range falls back to 0, so setBaudIndex(7) selects 115200. The port is
	 * reconfigured only when the index actually changes.
	 */
	public static void setBaudIndex(int _baudIndex) {
		if(_baudIndex < 0 || _baudIndex >= SERIAL_BAUD_RATES.length)
			_baudIndex = 0;
		if(baudIndex != _baudIndex) {
			baudIndex = _baudIndex;
			logger.info("Setting baudrate: "+SERIAL_BAUD_RATES[baudIndex]);
			updateSerialPortParams();
		}
	}

	public static void setParity(int _parity) {
		if (parity != _parity) {
			parity = _parity;
			logger.info("Setting parity: " + parity);
			updateSerialPortParams();
		}
	}
	
	public static int getBaudIndex() {
		return baudIndex;
	}
	
	public static int getBaudRate() {
		return SERIAL_BAUD_RATES[baudIndex];
	}
	
	public static void incBaudIndex() throws Exception {
		// Wraps around: from index 5 (256000) the next index is 0 (115200).
		setBaudIndex((baudIndex+1) % SERIAL_BAUD_RATES.length);
	}
	
	public static final SerialPort getSerialPort() {
		return serialPort;
	}

	public static boolean isLoaded() {
		return loaded;
	}
	
	public static boolean isPortOpened() {
		return portOpened;
	}

	/**
	 * @return list of available COM ports 
	 */
	public static ArrayList<Sprav> getPortList() {
		try {
			Enumeration<?> portListIdentifiers = CommPortIdentifier.getPortIdentifiers();
			int index = 0;
			ArrayList<Sprav> portList = new ArrayList<Sprav>();
			CommPortIdentifier portId;
			while( portListIdentifiers.hasMoreElements() )
			{
				portId = (CommPortIdentifier) portListIdentifiers.nextElement();
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
				{
					Sprav sp = new Sprav();
					sp.setId(index);
					sp.setName(portId.getName());
					portList.add(sp);			
					index++;
				}
			}
			return portList;
		} catch (Exception e) {
			logger.trace("Failed to get available ports: " + e.toString());
			return null;
		}	
	}

	public static String getLatestPortName() {
		return latestPortName;
	}
	
}
