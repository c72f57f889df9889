/*
 * Keeps a five-row high-score table in static arrays, ranks new scores into it, and stores it with
 * other values in record 1 of the BestScores record store. The constructor fills default scores
 * and names, then loadScores overwrites them when a record exists. addScore places a score,
 * re-sorts the rows and calls saveScores; setText renders the rows for the list screen. dirty is
 * left true when a load or save fails and is cleared by a completed save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScores extends TextListScreen
{
	private static int scoreCount=5, levelCount=6;
	private static int[] scores=new int[scoreCount];
	private static String[] names=new String[scoreCount];
	
	private static RecordStore recordStore=null;
	public static int lastRank;
	private static int newEntryRank;
	public static boolean dirty;
	public static int unusedCounter=0;
	static int extraStat=0;
	static boolean flag=false;
	static String defaultName=null;
	static int lastScore=1600, currentRank=-1;

	public HighScores()
	{
		super(Chess.getString(66), 0xffffff, 0xff0000, 0xffc845, 0xffffff, false);
		tableMode=true;
		background=game.backImage;
		lastRank=-1;
		newEntryRank=-1;
		dirty=false;
		for(int i=0; i < scoreCount; i++)
		{
			// Defaults descend 1650, 1640, 1630, 1620, and the last row is then set to 1500.
			scores[i]=(scoreCount-i)*10+1600;
			names[i]=Chess.getString(59+i);
		}
		scores[scoreCount-1]=1500;
		defaultName=Chess.getString(47);
		loadScores();
		setText("");
	}
	
	public void paint(Graphics graphics)
	{
		// The row at currentRank is drawn as selected.
		selectedIndex=currentRank;
		super.paint(graphics);
	}
	
	public int rankOf(int newScore)
	{
		// Returns the first row whose score is strictly below newScore, so ties rank beneath
		// existing entries. With a current entry, rows after it count one less because that
		// entry's slot is reused, and a score that beats nothing still lands in the last row.
		// Without one, -1 means no rank.
		if(currentRank >= 0)
		{
			for(int i=0; i < scoreCount; i++)
				if(newScore > scores[i])
					return i <= currentRank? i : i-1;
			return scoreCount-1;
		}
		for(int i=0; i < scoreCount; i++)
			if(newScore > scores[i])
				return i;
		return -1;
	}
	
	public int addScore(String name, int newScore)
	{
		int rank=rankOf(newScore);
		lastRank=rank;
		if(rank==-1) return rank;
		lastScore=newScore;
		// The new score overwrites the current entry, or the last row when there is none, and two
		// passes bubble it into place. For example, 1635 added to 1650,1640,1630,1620,1500 is
		// written at row 4, and the upward pass moves it to row 2, matching rankOf.
		scores[currentRank >= 0? currentRank : scoreCount-1]=newScore;
		// correct possibly dragging element toward bottom:
		for(int i=scoreCount-1; i > 0; i--)
			if(scores[i] > scores[i-1])
			{
				int tmpInt=scores[i];
				scores[i]=scores[i-1];
				scores[i-1]=tmpInt;
				String tmpStr=names[i];
				names[i]=names[i-1];
				names[i-1]=tmpStr;
			}
		// correct other elements towards top:
		for(int i=1; i < scoreCount; i++)
			if(scores[i] > scores[i-1])
			{
				int tmpInt=scores[i];
				scores[i]=scores[i-1];
				scores[i-1]=tmpInt;
				String tmpStr=names[i];
				names[i]=names[i-1];
				names[i-1]=tmpStr;
			}
		currentRank=rank;
		// A null name uses defaultName and leaves newEntryRank unchanged.
		if(name==null)
			name=defaultName;
		else
			newEntryRank=rank;
		// Newlines become spaces because setText separates rows with '\n'.
		String cleanName=name.replace('\n',' ').trim();
		names[rank]=cleanName;
		saveScores();
		setText("");
		return rank;
	}
	
	static void loadScores()
	{
		try
		{
			recordStore=RecordStore.openRecordStore("BestScores", true);
			if(recordStore.getNumRecords()==0)
			{
				// closed first: saveScores opens and closes the store itself
				recordStore.closeRecordStore();
				// With no default name yet, an empty store is left empty.
				if(defaultName==null) return;
				saveScores();
			}
			else
			{
				// Fields are read in the same order saveScores writes them: five score and name
				// pairs, currentRank, extraStat, flag, lastScore, defaultName, then one int per
				// Chess.settings entry.
				byte[] data=recordStore.getRecord(1);
				if(data!=null)
				{
					ByteArrayInputStream bais=new ByteArrayInputStream(data);
					DataInputStream dis=new DataInputStream(bais);
					for(int i=0; i < scoreCount; i++)
					{
						scores[i]=dis.readInt();
						names[i]=dis.readUTF();
					}
					currentRank=dis.readInt();
					extraStat=dis.readInt();
					flag=dis.readBoolean();
					lastScore=dis.readInt();
					defaultName=dis.readUTF();
					for(int i=0; i < Chess.settings.length; i++)
						Chess.settings[i]=dis.readInt();
				}
				recordStore.closeRecordStore();
			}
		} catch(Exception e)
		{
			// Any failure, including a record too short for the fields read, leaves dirty set and
			// the store closed.
			dirty=true;
			BoardGame.closeStore(recordStore);
		}
	}

	static void saveScores()
	{
		// dirty stays true unless the record is fully written.
		dirty=true;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		try
		{
			for(int i=0; i < scoreCount; i++)
			{
				dos.writeInt(scores[i]);
				dos.writeUTF(names[i]);
			}
			dos.writeInt(currentRank);
			dos.writeInt(extraStat);
			dos.writeBoolean(flag);
			dos.writeInt(lastScore);
			dos.writeUTF(defaultName);
			for(int i=0; i < Chess.settings.length; i++)
				dos.writeInt(Chess.settings[i]);
		} catch(IOException e) { return; }
		byte[] data=baos.toByteArray();
		try
		{
			recordStore=RecordStore.openRecordStore("BestScores", true);
			// The table is always record 1: it is replaced when the store has records, otherwise
			// added as the first one.
			if(recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data, 0, data.length);
			else
				recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		} catch(RecordStoreException e) { BoardGame.closeStore(recordStore); return; }
		dirty=false;
	}
	
	public void setText(String ignored)
	{
		String highScores="";
		for(int i=0; i < scoreCount; i++)
		{
			// Each row is rank, name, '\r', then score.
			highScores+=""+(i+1)+". "+names[i];
			highScores+='\r'+""+scores[i];
			if(i < scoreCount-1)
				highScores+='\n';
		}
		super.setText(highScores);
	}
}
