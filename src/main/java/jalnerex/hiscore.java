package jalnerex;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/* ***************************************************** */
// This class can be used to manage a hiscore.
// Each hiscore has a name and a score.
// It is not very efficient in the use of recordstore capacity.
public class hiscore {

  boolean open = false;
  RecordStore store = null;


/* ***************************************************** */
  // Open the hiscore recordstore
  private boolean openRecStore ()
  {
    try {
       store = RecordStore.openRecordStore (recName, true);
       open = true;
       return true;
    }
    catch (Exception e) {
       return false;
    }
  }

// ***************************************************** //
// Close the hiscore recordstore
  private void closeRecStore ()
  {
    try {
      store.closeRecordStore ();
      open = false;
    }
    catch (Exception e) {
    }
  }

/* ***************************************************** */
// Delete all records in the hiscore recordstore
  private void deleteRecords ()
  {
    try {
      if (store.getNumRecords () > 0) {
        RecordEnumeration re = store.enumerateRecords (null, null, false);

        while (re.hasNextElement()) {
          int id = re.nextRecordId ();
          store.deleteRecord (id);
        }
      }
    }
    catch (Exception e) {
      System.err.println (e.toString ());
    }
  }

/* ***************************************************** */
// Add a record to the end of the hiscore recordstore
  private void writeRecord(int recordNumber, String record)
  {
     boolean opened = false;
     if (open == false) {
       // When the store is already open, writeRecord leaves it open so the caller's session stays
       // valid.
       openRecStore ();
       opened = true;
     }

     System.out.println ("Save record[" + recordNumber + "]=[" + record +"]");

     byte[] rec = record.getBytes();
     try {
       store.addRecord (rec, 0, rec.length);
     }
     catch (Exception e) {
       System.err.println (e.toString ());
     }
     if (opened) {
       closeRecStore ();
     }
  }


/* ***************************************************** */
// Read the next record in the order the records were added (rising ids).
// The order of the enumeration is not defined: it only counts the records.
  private int readId = 0;
  private byte[] readRecord (RecordEnumeration re) throws RecordStoreException
  {
    re.nextRecordId ();  // Throws when no record is left
    while (true) {
      try {
        return store.getRecord (++readId);
      }
      catch (InvalidRecordIDException e) {
        // A deleted record: go on with the next id
      }
    }
  }


  public static final int NOF_HISCORES = 10;
  public static final int NOF_NUMBERS  = 12;

  private String []hiscoreName;
  private int    []hiscoreValue;

  String recName;

/* ***************************************************** */
// Constructor
// It will also read the contents of the hiscores recordstore
  public hiscore (String thisRecName)
  {
    recName = thisRecName;
    hiscoreName  = new String[NOF_HISCORES];
    hiscoreValue = new    int[NOF_HISCORES];
    int n;

    // First, initialize the hiscore lists to some default values
    for (n = 0; n < NOF_HISCORES; n++) {
      hiscoreName[n] = "AAA";
      hiscoreValue[n] = 0;
    }

    if (this.openRecStore ()) {
      int nof = 0;

      try {
	int nofRecs = store.getNumRecords ();
        System.out.println ("_______________Constructor_______________ recs:" + nofRecs);
        if (nofRecs > 0) {
          RecordEnumeration re = store.enumerateRecords (null, null, false);

	  n = 0;

          // Records alternate: name, then score
          while (re.hasNextElement ()) {
            byte[] bName  = readRecord (re);
            // This empty if does nothing, so an odd record count makes readRecord throw; the empty
            // catch then keeps the entries already read.
            if (re.hasNextElement ());
            byte[] bScore = readRecord (re);

	    // An empty name record keeps the "AAA" default for that slot.
	    if (bName.length > 0)  {
              hiscoreName[n] = "";
              for (int i = 0; i < bName.length; i++)
                hiscoreName[n] += (char)bName[i];
	      System.out.println ("NAME: " + hiscoreName[n]);
  	    }
	    hiscoreValue[n] = 0;
	    if (bScore.length > 0) {
	        // Digits are stored least significant first
	        int place = 1;
		int total = 0;
		for (int i = 0; i < bScore.length; i++) {
		  // Digits are weighted 1, 10, 100 in storage order, so "005210000000" reads back as
		  // 12500. Any byte other than a digit is not rejected.
		  total += (bScore[i]-'0')*place;
	          place *= 10;
 		}
		hiscoreValue[n] = total;
 	        System.out.println ("SCORE: [" + n + "]=" + hiscoreValue[n] + " == " + hiscoreValue[n]);
  	    }
	    // n is not bounded, so more than NOF_HISCORES pairs would overflow the arrays; the
	    // exception is swallowed after the first ten are loaded.
	    n++;
          }
        }
      }
      catch (Exception e) {
      }
    }

    // Runs even when opening failed; closeRecStore then throws on a null store, and the exception
    // is ignored.
    this.closeRecStore ();
  }


/* ***************************************************** */
  // Save the hiscore to the recordstore
  public void  saveHiscore ()
  {
    if (this.openRecStore ()) {

      // Following code essentially stores the list in text form
      this.deleteRecords ();

      // Store each name followed by its score in ASCII format
      for (int i = 0; i < NOF_HISCORES; i++) {
	// The record number is only logged; addRecord always appends, so order depends on
	// deleteRecords having emptied the store first.
	writeRecord (i*2, hiscoreName[i]);

	int v = hiscoreValue[i];
	String value = "";
        for (int n = 0; n < NOF_NUMBERS; n++) {
	  // Always writes NOF_NUMBERS digits, least significant first with zero padding; 12500 becomes
	  // "005210000000". Values beyond 12 digits would lose their high digits, but an int has at
	  // most 10.
	  value += (char)('0' + v % 10);
	  v /= 10;
	}
	writeRecord (i*2+1, value);
      }
      this.closeRecStore ();
    }
  }


/* ***************************************************** */
  // Add a new entry to the hiscores. If relevant
  public boolean addScore (String name, int score)
  {
    // Loop through all entries in table
    for (int n = 0; n < NOF_HISCORES; n++) {
      // Check if we have a new score which is better than some entry
      if (score > hiscoreValue[n]) {

	// Move all entries starting from the last one to get one free
	// position behind the new score
	for (int i = NOF_HISCORES-1; i >= n+1; i--) {
	  // Copies from the bottom up so no entry is overwritten before it moves; the last entry drops
	  // off.
	  hiscoreValue[i] = hiscoreValue[i-1];
	  hiscoreName[i]  = hiscoreName[i-1];
	}

	// Add the new score & name
	hiscoreValue[n] = score;
	hiscoreName[n]  = name;
        return true;
      }
    }
    return false;
  }


/* ***************************************************** */
// Return number of hiscores in the current list
  public int getNofScores ()
  {
    return(NOF_HISCORES);
  }

/* ***************************************************** */
// Return a specific hiscore name from list
  public String getHiscoreName (int nr)
  {
    // Negative indices are not checked and throw.
    if (nr < NOF_HISCORES)
      return hiscoreName[nr];
    return "ERR";
  }

/* ***************************************************** */
// Return a specific hiscore score from list.
// Number 0 is the highest score.
  public int getHiscore (int nr)
  {
    if (nr < NOF_HISCORES)
      return hiscoreValue[nr];
    return 0;
  }

/* ***************************************************** */
// Write default entries to the recordstore.
  public void clearRecStore ()
  {
    this.openRecStore ();
    this.deleteRecords ();
    for (int i = 0; i < NOF_HISCORES; i++) {
      // "0" reads back as 0 because of the least-significant-first parsing.
      writeRecord(i*2,   "ABC");
      writeRecord(i*2+1, "0");
    }
    this.closeRecStore ();
  }  

/* ***************************************************** */
 // Delete all entries in the RAM list.
  public void clearHiscore ()
  {
    for (int n = 0; n < NOF_HISCORES; n++) {
      hiscoreName[n]    = "AAA";
      hiscoreValue[n]   = 0;
    }
  }
}
