import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The MIDlet displays random jokes and offers the possibility to send them via sms
 * (The application displays a warning that the user may be charged for it)
 * Unregistered copies only have a limited number of uses and jokes.
 */

public class IQJokesMarathonDe extends MIDlet implements
	CommandListener {

	/*---------------
	DEFS
	----------------*/
	public static final String APPLICATION_NAME = "IQ Jokes Marathon";
	public static final String SEMICOLUMN = ";";
	public static final String STRING_SITENAME = "www.jokes-vendor.example";
	public static final String LANGUAGE = "de";

	/** Name of the RecordStore holding the settings */
	public static final String RECORDSTORE_NAME = "IQJM0005";

	/** Will be used to store the recordID that exists in RecordStore */
	public static int recId = -1;

	public static int VALUE_UNKNOWN = -1;
	/** The number of implemented jokes */
	public static int NUMBER_OF_JOKES = 113;
    public static int TRIAL_NUMBER_OF_JOKES=6;
	/** The number of uses when the application is unregistered */
	public static final int TRIAL_NUMBER_OF_USES = TRIAL_NUMBER_OF_JOKES;

	/*-------------------
	LABEL DEFINITIONS (change them at the beginning => translations)
	--------------------*/
	public static final String LABEL_EXIT = "Ausgang";
	public static final String LABEL_UNLOCK = "Entriegeln";
	public static final String LABEL_APPLY = "Bestätigen";
	public static final String LABEL_RESET = "Zurückstellen";
	public static final String LABEL_PUBLIC_CODE = "Antragcode:";
	public static final String LABEL_PRIVATE_CODE = "Persönlicher Code:";
	public static final String MSG_TRIAL_OVER = "Probeperiode rüber! Für den Zugang zu mehr als 100 Witze, Gehen Sie bitte zu www.jokes-vendor.example und kaufen den Persönlicher Code!";
	public static final String MSG_REG_OK = "Danke für das Registrieren dieser Anwendung! Wir hoffen, dass Sie sie geniessen!";
	public static final String TITLE_REG_OK = "Ausrichtung Erfolgreich";
	public static final String MSG_REG_NOT_OK = "Falsche Daten, gehen Sie bitte zu www.jokes-vendor.example und kaufen den Persönlicher Code!";
	public static final String MSG_SMS_LEN = "Gesamtzahl der Buchstaben:";
	public static final String MSG_SMS_WAIT = "Bitte warten ... versenden möchten!";
	public static final String MSG_SMS_WARNING = "\nAchtung! Dies sendet eine oder mehrere SMS-Nachricht(en) und Ihr Mobilfunkanbieter eventuell Gebühren für diesen Service.";

	public static final String MAIN_BK_FILENAME = "/logo.png";
	public static final String LABEL_NEXT = "Weiter";
	public static final String LABEL_SMS = "SMS";
	public static final String LABEL_SEND = "Senden";
	public static final String LABEL_PHONENUMBER = "Nachricht an Zahl:";
	public static final String LABEL_SMS_YES = "Joke Gesendet!";
	public static final String LABEL_SMS_NO = "Ihr Telefon nicht erlauben diese Anwendung zu senden SMS";
	public static final String LABEL_FONT_S = "Kleine Schrift";
	public static final String LABEL_FONT_N = "Normale Schrift";
	public static final String LABEL_FONT_L = "Große Schrift";
	/*-------------------
	END LABEL DEFINITIONS
	--------------------*/

	/** Display */
	private Display myDisplay;	

	/** Main Form of the application*/
	private Form fMain;

	/** Blank form */
	private Form fBlank;

	// Logo shown at the top of each form
	private Image myImage;
	private ImageItem myImageItem;

	// Fonts used to display current joke
	private Font fs;
	private Font fm;
	private Font fl;

	// The last selected font
	private Font fLast;

	/*----------
	 * Commands used in the program
	 *----------*/
	// Exit application
	private Command cmdExit;

	/** Form active. Necessary for the return of the form from where they had called*/
	private int activeForm = 0;

	/*******************************
	 * Command definition for each form
	 ********************************/
	// Send the current joke by SMS
	private Command cmdSMS;

	// User enters the code
	private Command cmdUnlock;

	// Next joke
	private Command cmdNext;

	// Switch the font to small
	private Command cmdFontS;

	// Switch the font to medium
	private Command cmdFontN;

	// Switch the font to large
	private Command cmdFontL;

	//item showing the current joke
	private StringItem activeJoke;
	//index of the joke item in the form, used to delete it
	private int activeJokeID=VALUE_UNKNOWN;

	// Phone number
	private TextField phoneNumber;

	// Sends the SMS
	private Command cmdSend;

	// Commands and fields of the unlock form
	private Command cmdReset;
	private Command cmdApply;
	private TextField txtKeyPub;
	private TextField txtKeyPrv;

	/*------------
	Variables used for registration
	--------------*/
	//0 free 1 registered
	private static int isRegistered = VALUE_UNKNOWN;

	//1..n free uses
	private static int leftUses = VALUE_UNKNOWN;

	//public key
	private static int pubKey=VALUE_UNKNOWN;

	//set true in trialOver() when there are no more uses left
	private static boolean trialOver = false;

	//set to false if the application wasn't launched
	//if set to false in startApp(), read the data from rms
	private boolean applicationStarted=false;

	//set this value to NUMBER_OF_JOKES if user is registered
	//set this value to TRIAL_NUMBER_OF_JOKES if user is not registered
	//which are all the jokes that can be seen
	private int activeNumberOfJokes=NUMBER_OF_JOKES;

	//the used recordstore
	private RecordStore recordStore = null;
	//needed to enumerate the records
	private RecordEnumeration re = null;	

	//to get a random number in showNextJoke()
	private Random randomGenerator = new Random(System.currentTimeMillis());

	//id of the last shown joke
	private int lastJoke = 0;

	/** creates most of the objects */
	private void createObjects()
	{
		fBlank = new Form(APPLICATION_NAME);

		// Exit button and also the shortcuts
		cmdExit = new Command(LABEL_EXIT, Command.EXIT, 1);
		cmdNext = new Command(LABEL_NEXT, Command.SCREEN, 2);
		cmdSMS = new Command(LABEL_SMS, Command.SCREEN, 3);
		cmdUnlock = new Command(LABEL_UNLOCK, Command.SCREEN, 4);
		cmdFontS = new Command(LABEL_FONT_S, Command.SCREEN, 5);
		cmdFontN = new Command(LABEL_FONT_N, Command.SCREEN, 6);
		cmdFontL = new Command(LABEL_FONT_L, Command.SCREEN, 7);

		try {
			myImage = Image.createImage(MAIN_BK_FILENAME);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		myImageItem = new ImageItem(
				"", myImage, ImageItem.LAYOUT_CENTER, STRING_SITENAME);

		//will contain the current joke
		activeJoke= new StringItem(null,null);

		//fonts to display the jokes with
                fs = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                              Font.SIZE_SMALL);
                fm = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                              Font.SIZE_MEDIUM);
                fl = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                              Font.SIZE_LARGE);				
	}

	/** Show the joke form. The joke text must have been set before it was called
	 * @param formNo Form to be shown (1 joke, 2 send SMS, 3 unlock)
	 */
	private void showForm(int formNo) {
		//METHOD TO CREATE AND SHOW EACH FORM
		//Create new Form
		try {
			fMain.deleteAll();
		} catch (Exception e) {
		}

		fMain = new Form(APPLICATION_NAME);
		fMain.append(myImageItem);

		activeForm = formNo;

		// Set the correct form
		switch (formNo) {

		case 1 :
			//######################
			// Display the joke and presents options for it
			//######################
			fMain.addCommand(cmdSMS);
			fMain.addCommand(cmdNext);
			//add font type change commands
			fMain.addCommand(cmdFontS);
			fMain.addCommand(cmdFontN);
			fMain.addCommand(cmdFontL);

                        activeJoke.setFont(fLast);

			activeJokeID=fMain.append(activeJoke);


			// Append the unlock command only if the user is not registered
			if (isRegistered != 1) {
				fMain.addCommand(cmdUnlock);
				activeNumberOfJokes=TRIAL_NUMBER_OF_JOKES;

			} else {
				activeNumberOfJokes=NUMBER_OF_JOKES;
			}

			break;
		case 2 :
			//######################
			// Send sms
			//######################
			phoneNumber = new TextField(LABEL_PHONENUMBER, null, 256,
					TextField.PHONENUMBER);
			cmdSend = new Command(LABEL_SEND, Command.SCREEN, 2);
			fMain.append(phoneNumber);
			fMain.append(MSG_SMS_LEN
					+ activeJoke.getText().length());
			fMain.append(MSG_SMS_WARNING);
			fMain.addCommand(cmdSend);
			break;
		case 3 :
			//######################
			// Form used to register the application.
			//######################
			cmdReset = new Command(LABEL_RESET, Command.SCREEN, 3);
			cmdApply = new Command(LABEL_UNLOCK, Command.SCREEN, 2);

			txtKeyPub = new TextField(LABEL_PUBLIC_CODE,
					Integer.toString(pubKey), 10, TextField.ANY);
			txtKeyPrv = new TextField(LABEL_PRIVATE_CODE, "", 10,
					TextField.DECIMAL);
			fMain.append(txtKeyPub);
			fMain.append(txtKeyPrv);
			fMain.addCommand(cmdReset);
			fMain.addCommand(cmdApply);
			break;
	}

		fMain.addCommand(cmdExit);
		myDisplay.setCurrent(fMain);
		fMain.setCommandListener(this);

	}

        private void showNextJoke() {
           //generate a random joke number between 1-activeNumberOfJokes
           //while the random joke is not equal to last joke
           //the last joke should not be displayed in two consecutive displays
           int iJokeID = VALUE_UNKNOWN;
           do {
                iJokeID = Math.abs(randomGenerator.nextInt()) % activeNumberOfJokes + 1;
            }
            while (iJokeID == lastJoke);

           //generate joke ID
            String jokeID = Integer.toString(iJokeID);

            lastJoke = iJokeID;


            //append label with joke id number
            activeJoke.setLabel(jokeID);

            //get the joke text
            activeJoke.setText(getJoke(jokeID));

        }

        private String getJoke(String jokeID) {
         InputStream is =  this.getClass().getResourceAsStream(jokeID);
	 // the joke is stored in a resource named after its id
	  try { StringBuffer sb = new StringBuffer();
	  	  	 int chr;
	  while ((chr = is.read()) != -1) 
	    sb.append((char) chr); //populate stringbuffer with the entire document
	  is.close();
	  return sb.toString(); }
	  catch (Exception e) {
	    System.out.println("Unable to create stream");
            return null;
     }
	}


	/** Set the font according to the digit
	*@param size Font size (1-small,2-medium,3-large)
	*/
	private void setFont(int size) {
	    //delete the last joke display item
	    fMain.delete(activeJokeID);

	    //set the joke text field font
	    switch (size) {
	      case 1:activeJoke.setFont(fs);break;
	      case 2:activeJoke.setFont(fm);break;
	      case 3:activeJoke.setFont(fl);break;
	    }
            //save last font selection
            fLast=activeJoke.getFont();

	    //append joke text field
	    fMain.append(activeJoke);
	}
	/** Send sms and go back to the first form */
	private void sendSMS() {
		fMain.deleteAll();
		fMain.append(MSG_SMS_WAIT);
		try {
			String addr = "sms://" + phoneNumber.getString();
			String message = activeJoke.getText();
			MessageConnection sender = null;
			TextMessage msg = null;

			try {
				sender = (MessageConnection) Connector.open(addr);
				msg = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(message);
				sender.send(msg);
			} catch (IOException e) {
				System.out.println("Eroare la trimitere SMS");
				throw e;
			} finally {
				try {
					if (sender != null)
						sender.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			showForm(1);
			showAlert(LABEL_SMS_NO);
			return;
		}

		showForm(1);
		showAlert(LABEL_SMS_YES);

	}

	/** Re-displays the main form */
	private void dummyScreen() {
		myDisplay.setCurrent(fMain);
	}

	private void showAlert(String alertText) {
		// the alert stays until dismissed, then fMain is shown
		Alert alert = new Alert(APPLICATION_NAME, alertText, null,
				AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);

		myDisplay.setCurrent(alert);
	}

    /**
     * Generates a public key
     */
	public static void genPubKey()
	{

		Random randomGenerator = new Random(System.currentTimeMillis());
		pubKey = Math.abs(1 + randomGenerator.nextInt());
	}

	/* write the recordstore
	 sAux = "pubKey" + ";" + "leftUses" + ";" + "isRegistered" + ";";
	 */
	void writeSettings()
	{
		//must as they could have been "reset"
		if (pubKey == VALUE_UNKNOWN) {
			genPubKey();
		}

		if (leftUses == VALUE_UNKNOWN)
			leftUses = TRIAL_NUMBER_OF_USES;

		if (isRegistered == VALUE_UNKNOWN)
			isRegistered = 0;

		String sAux = "";
		sAux = "" + pubKey + SEMICOLUMN + leftUses + SEMICOLUMN
		+ isRegistered + SEMICOLUMN;

		try {
			recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(baos);
			outputStream.writeUTF(sAux);

			byte[] b = baos.toByteArray();

			//we have the variable recId and we'll see what to do with it
			try {
				re = recordStore.enumerateRecords(null, null, false);
				recId = re.nextRecordId();
			} catch (Exception e) {
				//there isn't a previous record written in our rms
				//can be the case in which the application is loaded for
				//the very first time
				recId = VALUE_UNKNOWN;
			}

			//create/rewrite the record depending on if it existed
			//before or not
			if (recId != VALUE_UNKNOWN) {
				recordStore.setRecord(recId, b, 0, b.length);
			} else {
				recordStore.addRecord(b, 0, b.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("nu am reusit sa scriu in bd" + e.toString());
		}
	}

	/** Read the settings saved in the rms in the ustring sAux. The pattern of this string is:<p>
	 * sAux = "pubKey" + SEMICOLUMN + "leftUses" + SEMICOLUMN + "isRegistered" + SEMICOLUMN;
	 */
	void readSettings()
	{
		System.out.println("READING SETTINGS");
		boolean success = false;
		String sAux = "";


			try {
				recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);

				if (recordStore.getNumRecords() > 1) {
					//destroy the rms and start a new one
					RecordStore.deleteRecordStore(RECORDSTORE_NAME);

					System.out.println("WriteSettings1");
					writeSettings();

				} else {

					re = recordStore.enumerateRecords(null, null, false);
					recId = re.nextRecordId(); //try to get the id of the first

					System.out.println("Citit RECID="+recId);
					//if we can't enumerate the records it means
					//that the RecordStore is empty
					ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recId));
					DataInputStream inputStream = new DataInputStream(bais);

					//we have to read the string from the rms
					try {

						sAux = inputStream.readUTF();
						success = true;
						recordStore.closeRecordStore();
					} catch (EOFException eofe) {
						recordStore.closeRecordStore();
					}

					if (success) {
                                                System.out.println("String din bd: "+sAux);
						int start = 0,stop=sAux.indexOf(SEMICOLUMN);
						//get pubKey
						String pK=sAux.substring(start, stop);
						start = stop + 1;
						stop=sAux.indexOf(SEMICOLUMN, start);
						//get leftUses
						String rU=sAux.substring(start, stop);
						start = stop + 1;
						stop=sAux.indexOf(SEMICOLUMN, start);
						//get isRegistered
						String iR=sAux.substring(start, stop);

						// Convert the values
						pubKey = Integer.parseInt(pK);
						leftUses = Integer.parseInt(rU);
						isRegistered = Integer.parseInt(iR);

					}
				}

			} catch (Exception e) {
                            System.out.println("WriteSettings2");
				writeSettings();
			}

	}

	/** Compares the value of txtKeyPrv with the code computed from pubKey,
	 * and if they're identical registers the application*/
	void register() {

	    //evaluation code
	    int keyPrvCalc = (pubKey >> 4) - (pubKey >> 6)+ ( pubKey >> 8);

		if ((Integer.toString(keyPrvCalc)).compareTo(txtKeyPrv.getString())==0) {

			isRegistered = 1;
			writeSettings();

			showForm(1);
			showAlert(MSG_REG_OK);
		} else
			showAlert(MSG_REG_NOT_OK);

	}

	/** Check if the application can run more times.
	 * If it can't, the unlock form is shown
	 * @return true if no uses are left
	 */
	private boolean trialOver() {
		if (isRegistered == 1) {
			return false;
		}
		//some critical error occurred. reset leftUses. it's used
		if (leftUses == -1)
			leftUses = TRIAL_NUMBER_OF_USES;

		if (leftUses == 0) {

			//show the unlock form
			showForm(3);

			//the variable trialOver will be used so that it won't return to form 1
			//just leaving application again
			trialOver = true;

			showAlert(MSG_TRIAL_OVER);

			return true;
		} else
			leftUses--;

		return false;
	}

	/** Display the current joke and check if there should be a real exit */
	public void startApp() {
		if (!applicationStarted) {
			readSettings();
			applicationStarted = true;
		}

		//create the Display to be used by the midlet
		myDisplay = Display.getDisplay(this);
		//create the form, logo, fonts
		createObjects();

		//check registration and set activeNumberOfJokes accordingly
		if (isRegistered != 1) {
			activeNumberOfJokes=TRIAL_NUMBER_OF_JOKES;
		} else {
			activeNumberOfJokes=NUMBER_OF_JOKES;
		}

		//pick the next joke
		showNextJoke();

		System.gc();

		//show the normal form in case the trial is still valid
		if (!trialOver())
			showForm(1);
	}

	public void pauseApp() {
	}

	public void exitApp()
	{
		writeSettings();
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command cmd, Displayable d)
	{
	   //exit
	   if (cmd == cmdExit) {
		if ((activeForm==1) || (trialOver==true))
	          exitApp();
		else showForm(1);
	      return;
	   }

	   //urmator JOKE
	   if (cmd == cmdNext) {
              startApp();
	      return;
	   }
	   //buton de inregistrare
	   if (cmd == cmdUnlock) {
	      showForm(3);
	      return;
	   }
	   //buton pentru trimis SMS
	   if (cmd == cmdSMS) {
	      showForm(2);
	      return;
	   }

	   //in formularul de inregistrare
	   if (cmd == cmdApply) {
	      register();
	      return;
	   }
	   //in formularul de inregistrare
	   if (cmd == cmdReset) {
	      txtKeyPrv.setString("");
	      return;
	   }
   	   //in formularul de acordare sms
   	   if (cmd == cmdSend) {
	      sendSMS();
	      return;
	   }

           //set large font
   	   if (cmd == cmdFontL) {
	      setFont(3);
	      return;
	   }
           //set normal font
   	   if (cmd == cmdFontN) {
	      setFont(2);
	      return;
	   }

            //set small font
   	   if (cmd == cmdFontS) {
	      setFont(1);
	      return;
	   }
	}
}
