/*
 * Launches the vejotp MIDlet headless in MicroEmulator before each test and drives it like a user:
 * it fills form fields, presses commands by label and polls for the expected screen title, since
 * screen changes arrive asynchronously. Assertions read form items by position and the single
 * record in the uvejotp store as UTF strings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.*;

/**
 * The MIDlet as MicroEmulator runs it, with records in memory
 */
public class vejotpTest
{
	@Before
	public void start() throws Exception {
		// Waiting for a different current MIDlet keeps a leftover instance from an earlier test
		// from counting as started.
		Object old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--appclassloader", "system", "vejotp"});
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == old; i++)
			Thread.sleep(20);
		screen("vejotp");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Waits until the screen with this title is shown, as setCurrent is queued
	static void screen(String title) throws Exception {
		// Polls 100 times at 20 ms, so a screen absent after about two seconds fails with its
		// title.
		for (int i = 0; i < 100; i++) {
			Displayable d = display().getCurrent();
			if (d != null && title.equals(d.getTitle()))
				return;
			Thread.sleep(20);
		}
		throw new AssertionError(title);
	}

	static Object item(int i) {
		return ((Form) display().getCurrent()).get(i);
	}

	static String text(int i) throws Exception {
		return ((TextField) item(i)).getString();
	}

	// Presses a soft key command as the emulator does
	static void press(String label) throws Exception {
		// Only commands of the current displayable are searched; an unknown label fails the test.
		Vector ui = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < ui.size(); i++) {
			Command c = ((CommandUI) ui.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, display().getCurrent());
				return;
			}
		}
		fail(label);
	}

	// Presses Go, reads the password shown and goes Back
	static String go() throws Exception {
		press("Go");
		screen("OTP");
		String password = ((StringItem) item(1)).getText();
		press("Back");
		screen("vejotp");
		return password;
	}

	static DataInputStream record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("uvejotp", false);
		// Besides fetching the record, this checks that saving replaced rather than added one.
		assertEquals(1, rs.getNumRecords());
		return new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
	}

	@Test
	public void firstStartShowsResetFormAndWritesRecord() throws Exception {
		assertNotNull(((ImageItem) item(0)).getImage());
		assertEquals("99", text(1));
		assertEquals("TeSt", text(2));
		assertEquals("This is a test.", text(4));
		DataInputStream rec = record();
		assertEquals("99", rec.readUTF());
		assertEquals("This is a test.", rec.readUTF());
	}

	@Test
	public void saveAllIsReadBackAfterRestart() throws Exception {
		// Registering the entry lets Start relaunch the MIDlet after Exit shows the launcher.
		Launcher.addMIDletEntry(new MIDletEntry("vejotp", vejotp.class));
		((TextField) item(1)).setString("42");
		((TextField) item(2)).setString("alpha1");
		((TextField) item(4)).setString("pw");
		((ChoiceGroup) item(5)).setSelectedIndex(2, true);
		((ChoiceGroup) item(7)).setSelectedIndex(1, true);
		press("Save All");
		press("Exit");
		screen("Launcher");
		press("Start");
		screen("vejotp");
		assertEquals("42", text(1));
		assertEquals("alpha1", text(2));
		assertEquals("pw", text(4));
		assertEquals(2, ((ChoiceGroup) item(5)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) item(7)).getSelectedIndex());
	}

	@Test
	public void resetRestoresDefaultsAndKeepsChoices() throws Exception {
		((TextField) item(1)).setString("7");
		((TextField) item(2)).setString("x");
		((ChoiceGroup) item(5)).setSelectedIndex(1, true);
		press("Reset");
		assertEquals("99", text(1));
		assertEquals("TeSt", text(2));
		assertEquals("This is a test.", text(4));
		// The hash choice keeps index 1 while the text fields return to defaults.
		assertEquals(1, ((ChoiceGroup) item(5)).getSelectedIndex());
	}

	@Test
	public void goShowsWordsCountsDownAndSavesWithoutPassphrase() throws Exception {
		assertEquals("BAIL TUFT BITS GANG CHEF THY", go());
		assertEquals("98", text(1));
		// Go counts the field down from 99 to 98 and saves the new count at once.
		assertEquals("98", record().readUTF());
		((TextField) item(1)).setString("1");
		// A phone may hand back copies of the labels
		((ChoiceGroup) item(5)).set(2, new String("SHA1"), null);
		((ChoiceGroup) item(6)).set(1, new String("Hex"), null);
		((ChoiceGroup) item(5)).setSelectedIndex(2, true);
		((ChoiceGroup) item(6)).setSelectedIndex(1, true);
		((ChoiceGroup) item(7)).setSelectedIndex(1, true);
		assertEquals("63D936639734385B", go());
		assertEquals("1", text(1));
		DataInputStream rec = record();
		assertEquals("1", rec.readUTF());
		// With item 7 at index 1 the passphrase is stored empty, followed by the seed.
		assertEquals("", rec.readUTF());
		assertEquals("TeSt", rec.readUTF());
	}

	@Test
	public void exitFromOtpFormEndsMidlet() throws Exception {
		press("Go");
		screen("OTP");
		// Exit on the OTP form reaches the launcher without passing back through the vejotp form.
		press("Exit");
		screen("Launcher");
	}
}
