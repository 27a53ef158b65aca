/*
 * A MIDlet that collects a challenge count, a seed, a passphrase, a hash choice and an output
 * format on one form, computes a one-time password with an otp instance, and keeps the settings in
 * a record store. The constructor builds the form, opens the store, and either loads the first
 * record or writes one from the defaults. commandAction then handles Go, Save, Reset, Back and the
 * Exit commands. The constructor and buildRecord share one record layout: five UTF strings for
 * challenge, passphrase, seed, hash index and save index, which must be read in the same order
 * they are written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * VeJOTP MIDlet
 */
public class vejotp extends MIDlet implements CommandListener 
{
	// Command definitions
    private Form mMainForm;
    private Command goCmd = new Command("Go", Command.SCREEN, 0);
    private Command backCmd = new Command("Back", Command.SCREEN, 0);
    private Command resetCmd = new Command("Reset", Command.SCREEN, 0);
    private Command saveCmd;
    // UI Items
    private TextField itval;
    private TextField seedval;
    private TextField passval;
    private ChoiceGroup hashtype;
    private ChoiceGroup passtype;
    private ChoiceGroup savetype;
    
    private int hasrs;
    /**
     * Id of the one record loaded or created in the constructor; every later setRecord call
     * overwrites this record rather than adding new ones.
     */
    private int recordid;

	// Database
    static final String RECORDS = "uvejotp";
    private RecordStore rs = null;
    private RecordEnumeration records = null;
   
    // Item arrays
    private static String[] hashtypes = {"MD5","MD4","SHA1"};
    private static String[] passtypes = {"English","Hex"};
    private static String[] savetypes = {"Yes","No"};
    
    private Display display;
    private Image TitleImg;
    
    public vejotp() {
    
        mMainForm = new Form("vejotp");
        
        // Image header
        try {
	        // The display is fetched here so isColor can pick the colour or mono title image; any
	        // failure, such as a missing resource, falls back to a plain text header.
	        display = Display.getDisplay(this);
    	    if (display.isColor()) {
        		TitleImg = Image.createImage("/title.png");
            } else {
            	TitleImg = Image.createImage("/titlem.png");
            }
	        ImageItem img1 = new ImageItem("", 
            TitleImg, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, "VeJOTP");
    	    mMainForm.append(img1);
        } catch (Exception ex) {
        	mMainForm.append(new StringItem(null,"VeJOTP\n"));
            ex.printStackTrace();
        }

		// Default values
        itval = new TextField("Challenge:","99",4,TextField.NUMERIC);
        seedval = new TextField("","alpha1",50,TextField.ANY);        
        passval = new TextField("Passphrase:","AbCdEfGhIjK",50,TextField.PASSWORD);
        hashtype = new ChoiceGroup("Hash:",ChoiceGroup.EXCLUSIVE,hashtypes,null);
        passtype = new ChoiceGroup("Format:",ChoiceGroup.EXCLUSIVE,passtypes,null);
        savetype = new ChoiceGroup("Autosave Passphrase:",ChoiceGroup.EXCLUSIVE,savetypes,null);
        
        // Base commands
        mMainForm.addCommand(goCmd);
        mMainForm.addCommand(resetCmd);
        mMainForm.addCommand(new Command("Exit", Command.EXIT, 0));
        
        // Record store to save data
        try {
        	rs = RecordStore.openRecordStore(RECORDS, true);
        	hasrs = 1;
    		saveCmd = new Command("Save All", Command.SCREEN, 0);
    		mMainForm.addCommand(saveCmd);

			// See if records available
        	if (rs.getNumRecords() > 0) {
				// Found a record, so open form with details
        		records = rs.enumerateRecords(null, null, false);
    			// Only the first id from the enumeration is used; with a null comparator the order
    			// is not defined, so if several records existed, which one loads is not fixed.
    			recordid = records.nextRecordId();

				// Read the record
    			byte[] outrec = rs.getRecord(recordid);
		    	ByteArrayInputStream bais = new ByteArrayInputStream(outrec, 0, outrec.length);
				DataInputStream dis = new DataInputStream(bais);

	     		// Reads in the order buildRecord writes. The output format is not stored, so it
	     		// starts on its first choice at every launch. A malformed index string makes
	     		// parseInt throw, which the catch below turns into a form reset.
	     		itval.setString(dis.readUTF());
	    		passval.setString(dis.readUTF());
	    		seedval.setString(dis.readUTF());
	    		hashtype.setSelectedIndex(Integer.parseInt(dis.readUTF()),true);
        		savetype.setSelectedIndex(Integer.parseInt(dis.readUTF()),true);	    	
	    	} else {
				// No records, so reset form and init first record
		    	resetForm();
		    	// With no stored record, the reset defaults are written as the first record,
		    	// passphrase included.
		    	byte[] inrec = buildRecord(true);
		    	recordid = rs.addRecord(inrec, 0, inrec.length);
	    	}    	                	
        }
        catch(Exception ex){
        	// Database failed so just reset form
        	hasrs = 0; 
    		// If openRecordStore itself failed, saveCmd was never added, and the setRecord call in
    		// the Go branch throws inside its own try and is ignored.
    		resetForm();
		}

        mMainForm.append(itval);
        mMainForm.append(seedval);
        mMainForm.append(new StringItem(null,"\n"));
        mMainForm.append(passval);        
        mMainForm.append(hashtype);
        mMainForm.append(passtype);
        mMainForm.append(savetype);
        
        mMainForm.setCommandListener(this);                
    }

    // Reset the form with default parameters
    public void resetForm()
    {
     	// Only the three text fields are reset; the hash, format and autosave choices keep their
     	// current selections.
     	itval.setString("99");
        passval.setString("This is a test.");
        seedval.setString("TeSt");
    }
    
    // Build data record for DB storage
    public byte[] buildRecord(boolean genpassword)
    {
    	byte[] outrec = null;
    	try {
			// 12 is only the starting buffer size; the stream grows to fit the five strings.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(12);
			DataOutputStream dos = new DataOutputStream(baos);
			// Challenge
			dos.writeUTF(itval.getString());
    		// When the passphrase must not be kept, an empty string still takes its slot, so the
    		// reader always finds five strings in the same positions.
    		if (genpassword)
	    	   	dos.writeUTF(passval.getString());
	    	else
	    		dos.writeUTF("");	// Don't save password
	    	// Seed
            dos.writeUTF(seedval.getString());
            dos.writeUTF(Integer.toString(hashtype.getSelectedIndex()));
            dos.writeUTF(Integer.toString(savetype.getSelectedIndex()));
	    	dos.flush(); 
	    	dos.close();
	    	outrec = baos.toByteArray();
    	} catch(Exception ex) {
    		// A null result makes the callers' inrec.length throw, which their catch blocks
    		// absorb.
    		outrec = null;
    	}
    	return outrec;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(mMainForm);
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void commandAction(Command c, Displayable s) {
        if (c == goCmd) {

            Form otpForm = new Form("OTP");
            otpForm.append(new StringItem(null,"Password:\n\n"));
            otpForm.addCommand(new Command("Exit", Command.EXIT, 0));
            otpForm.addCommand(backCmd);

    		// The code passed to otp is picked by comparing the selected label; any label other
    		// than MD4 or SHA1 leaves 5.
    		int hash = 5;	// Default for MD5
    		boolean genpassword = false;

			// Select hash algorithm
			if (hashtype.getString(hashtype.getSelectedIndex()).equals("MD4"))
				hash = 4;
			else if (hashtype.getString(hashtype.getSelectedIndex()).equals("SHA1"))
				hash = 10;
	        
			// Create and run new instance of OTP with form values
	    	otp vejotp = new otp(Integer.parseInt(itval.getString()), seedval.getString(), passval.getString(), hash);
    		// calc must run before toHex or toString reads the result.
    		vejotp.calc();

			// Add generated password to display
			if (passtype.getString(passtype.getSelectedIndex()).equals("Hex"))
				otpForm.append(new StringItem(null,vejotp.toHex()));
		    else
		   		otpForm.append(new StringItem(null,vejotp.toString()));				

			// Display generated password
            Display.getDisplay(this).setCurrent(otpForm);
            otpForm.setCommandListener(this);

			// Decrement the challenge value
            int val = Integer.parseInt(itval.getString());
            // The challenge counts down for the next use, for example 99 becomes 98. At 1 it stays
            // 1, so it never reaches 0.
            if (val > 1)
            	itval.setString(Integer.toString(val - 1));
            
			// Check to determine if password should be stored or not
        	if (savetype.getString(savetype.getSelectedIndex()).equals("Yes"))
        		genpassword = true;
        	        	            	
			// Update DB record
       		try {
		    	// The stored record carries the decremented challenge, so the next launch resumes
		    	// from it. When autosave is No, an empty passphrase is stored and later loaded
		    	// into the field.
		    	byte[] inrec = buildRecord(genpassword);
		    	rs.setRecord(recordid, inrec, 0, inrec.length);
    		}
    		catch(Exception ex) { }

    	} else if (c == saveCmd) {
          	// Update DB
       		try {
		    	// Save always stores the passphrase, whatever the autosave choice.
		    	byte[] inrec = buildRecord(true);
		    	rs.setRecord(recordid, inrec, 0, inrec.length);
    		}
    		catch(Exception ex) { }
        } else if (c == resetCmd) {
        	resetForm();
        } else if (c == backCmd) {
            // Returns to the existing main form, so the field values and the decremented challenge
            // stay as they are.
            Display.getDisplay(this).setCurrent(mMainForm);
        } else  {
        	// Any other command, in practice either form's Exit, closes the store and ends the
        	// MIDlet; a close failure is ignored so that notifyDestroyed still runs.
        	try {
	        	rs.closeRecordStore();
            }
			catch(Exception ex) { }
            notifyDestroyed();
        }
    }     
   
}
