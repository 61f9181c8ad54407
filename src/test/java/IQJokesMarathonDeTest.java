/*
 * Drives the joke MIDlet through its German command labels inside a headless MicroEmulator, with
 * SmsNetworkStub standing in for the SMS network. Every test reads the screen through current(),
 * which first waits for queued screen changes, and acts through press(), which fires a command by
 * its label and returns the resulting screen. The helpers cast that screen to the form or alert
 * the test expects, so a wrong screen fails with a ClassCastException. The tests cover joke
 * paging, the font commands, the unlock form, the trial limit, the use count kept across restarts,
 * and sending a joke by SMS.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Runs the real MIDlet in MicroEmulator's headless phone, unregistered, record store in memory */
public class IQJokesMarathonDeTest {

	@Before
	public void start() {
		// a new emulator each time: empty record store, fresh MIDlet class loader
		Headless.main(new String[] {"--impl", "SmsNetworkStub", "IQJokesMarathonDe"});
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The current screen, once the screen changes queued before are done */
	static Displayable current() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the display events queued before it, so counting down the latch
		// there shows that earlier screen switches have finished; the wait is capped at five
		// seconds.
		display().getDisplay().callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return display().getCurrent();
	}

	static Displayable press(String label) throws InterruptedException {
		Displayable d = current();
		// The label is matched exactly, so the umlauts and "ß" in the labels must survive the
		// source encoding.
		Command c = Commands.find(d, label);
		assertNotNull(label, c);
		display().commandAction(c, d);
		return current();
	}

	/** The joke item of the joke form, checked to stand under the logo */
	static StringItem joke() throws InterruptedException {
		Form f = (Form) current();
		// The joke form holds exactly the logo image at index 0 and the joke at index 1.
		assertEquals(2, f.size());
		assertNotNull(((ImageItem) f.get(0)).getImage());
		return (StringItem) f.get(1);
	}

	static String alertText() throws InterruptedException {
		return ((Alert) current()).getString();
	}

	static TextField field(int index) throws InterruptedException {
		return (TextField) ((Form) current()).get(index);
	}

	@Test
	public void startShowsATrialJokeWithItsCommands() throws Exception {
		StringItem joke = joke();
		int number = Integer.parseInt(joke.getLabel());
		assertTrue(number >= 1 && number <= 6);
		assertTrue(joke.getText().length() > 0);
		assertFalse("joke read as ISO-8859-1", joke.getText().contains("\u00c3"));
		for (String label : new String[] {"Ausgang", "Weiter", "SMS", "Entriegeln",
				"Kleine Schrift", "Normale Schrift", "Große Schrift"})
			assertNotNull(label, Commands.find(current(), label));
	}

	@Test
	public void nextNeverRepeatsTheLastJoke() throws Exception {
		// jokes are random: several new phones, 5 times Weiter each
		for (int phone = 0; phone < 8; phone++) {
			if (phone > 0)
				start();
			// The item label carries the joke number, so comparing labels compares jokes.
			String last = joke().getLabel();
			for (int i = 0; i < 5; i++) {
				press("Weiter");
				String now = joke().getLabel();
				assertNotEquals(last, now);
				last = now;
			}
		}
	}

	@Test
	public void fontCommandsKeepTheSameJoke() throws Exception {
		StringItem joke = joke();
		for (String label : new String[] {"Große Schrift", "Kleine Schrift", "Normale Schrift"}) {
			press(label);
			// assertSame requires the font commands to restyle the existing item, not build a new
			// one.
			assertSame(joke, joke());
		}
	}

	@Test
	public void unlockFormRefusesWrongCodes() throws Exception {
		press("Entriegeln");
		// The public code in field 1 must parse as an integer, or the test fails here.
		Integer.parseInt(field(1).getString());
		assertEquals("", field(2).getString());
		field(2).setString("123");
		press("Zurückstellen");
		assertEquals("", field(2).getString());
		for (String code : new String[] {"1", ""}) {
			field(2).setString(code);
			press("Entriegeln");
			assertEquals(IQJokesMarathonDe.MSG_REG_NOT_OK, alertText());
			press("OK");
		}
		press("Ausgang");
		joke();
		assertNotNull("still unregistered", Commands.find(current(), "Entriegeln"));
	}

	@Test
	public void seventhUseEndsTheTrial() throws Exception {
		for (int i = 0; i < 5; i++)
			press("Weiter");
		joke();
		press("Weiter");
		assertEquals(IQJokesMarathonDe.MSG_TRIAL_OVER, alertText());
		press("OK");
		assertEquals(IQJokesMarathonDe.LABEL_PUBLIC_CODE, field(1).getLabel());
		press("Ausgang");
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void exitSavesCodeAndUsesForTheNextStart() throws Exception {
		press("Weiter");
		press("Entriegeln");
		String publicCode = field(1).getString();
		press("Ausgang");
		press("Ausgang");
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);

		// start again: a new MIDlet class, the same record store
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		press("Entriegeln");
		assertEquals(publicCode, field(1).getString());
		press("Ausgang");
		// 2 uses before, this start is the 3rd: 3 more jokes, then the trial is over
		for (int i = 0; i < 3; i++)
			press("Weiter");
		joke();
		press("Weiter");
		assertEquals(IQJokesMarathonDe.MSG_TRIAL_OVER, alertText());
	}

	@Test
	public void smsSendsTheJokeOrSaysItCannot() throws Exception {
		String text = joke().getText();
		press("SMS");
		Form f = (Form) current();
		// Item 2 shows the message prefix followed by the joke's character count, for example the
		// prefix plus "42" for a 42-character joke.
		assertEquals(IQJokesMarathonDe.MSG_SMS_LEN + text.length(), ((StringItem) f.get(2)).getText());
		assertEquals(IQJokesMarathonDe.MSG_SMS_WARNING, ((StringItem) f.get(3)).getText());
		field(1).setString("+491701234567");

		PrintStream out = System.out;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The stub reports a sent message on System.out, so the output is captured in UTF-8 and
		// the original stream is restored in the finally block.
		System.setOut(new PrintStream(sent, true, "UTF-8"));
		try {
			press("Senden");
		} finally {
			System.setOut(out);
		}
		assertEquals("SMS sms://+491701234567: " + text, sent.toString("UTF-8").trim());
		assertEquals(IQJokesMarathonDe.LABEL_SMS_YES, alertText());
		press("OK");
		assertEquals(text, joke().getText());

		// down is static, so it is cleared in finally; otherwise later tests would see a network
		// that refuses every message.
		SmsNetworkStub.down = true;
		try {
			press("SMS");
			field(1).setString("+491701234567");
			press("Senden");
			assertEquals(IQJokesMarathonDe.LABEL_SMS_NO, alertText());
			press("OK");
		} finally {
			SmsNetworkStub.down = false;
		}

		press("SMS");
		// Sending without setting a number must also end in the failure alert and then return to a
		// joke.
		press("Senden");
		assertEquals(IQJokesMarathonDe.LABEL_SMS_NO, alertText());
		press("OK");
		joke();
	}
}
