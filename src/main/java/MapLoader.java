/*
 * Keeps game settings, best times, high scores and downloaded maps in one record store, and runs
 * background HTTP jobs that download a map, submit scores or check scores. The constructor loads
 * the settings record, or writes defaults when the store is new; saveRecords rewrites that record
 * in the same field order that loadRecords reads it. Each downloaded map is its own record, and
 * its id is kept in recordIds. A start method sets mode and a fresh worker thread. run reports
 * through canvas.state or showMessage, and stopWorker cancels a job by clearing worker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MapLoader implements Runnable
{
	public static final String[] resourcePaths={ "","","","","","","","","","","" };
	public static final String[] mapNames={ "Map 1","Map 2","Map 3","Map 4","Map 5","Map 6","Map 7","Map 8","Map 9","Map 10","Map 11" };
	/**
	 * Built-in maps take indices 0 to resourceCount-1, and the ten downloaded slots follow them.
	 */
	public static final int resourceCount=resourcePaths.length;
	public int[] highScores=new int[10];
	public String[] highScoreNames=new String[10];
	public JaniceMain midlet;
	public GameCanvas canvas;
	
	public String nickname;
	public String clanName;
	public int bestAverage;
	public boolean scoresChanged;
	/**
	 * Row and column pairs of 3x3 values; they are saved and restored as nine ints in row order.
	 */
	public int[][] missionsDone={ {1,1,1},{1,1,1},{1,1,1} };
	/**
	 * A value of -1 marks a free download slot; any other value is the record id that holds that
	 * map's bytes.
	 */
	public int[] recordIds=new int[10];
	public String[] mapIds=new String[10];
	public String[] mapTitles=new String[10];
	public boolean[] mapRated=new boolean[10];
	private String userId;
	/**
	 * Has one row per built-in map plus one per download slot, so slot i uses row resourceCount+i.
	 */
	public int[][][] bestTimes=new int[resourceCount+10][3][3];
	public int mapCount;
	public String[] messages=new String[2];
	
	private RecordStore recordStore;
	private int recordId;
	private boolean running;
	private Thread worker;
	private int mode;
	public String mapId;
	
	public MapLoader(JaniceMain midlet,GameCanvas canvas)
	{
		this.midlet=midlet;
		this.canvas=canvas;
		if(!loadRecords(false)) System.out.println("Some fucking memory problem.");
	}
	
	public void closeStore()
	{
		try { recordStore.closeRecordStore(); }
		catch(Exception e) { e.printStackTrace(); }
	}
	
	public InputStream openMapStream(int index) throws Exception
	{
		// Takes an index across both ranges; with resourceCount 11, index 13 reads the record in
		// recordIds[2].
		if(index<resourceCount) return getClass().getResourceAsStream(resourcePaths[index]);
		else
		{
			return new ByteArrayInputStream(recordStore.getRecord(recordIds[index-resourceCount]));
		}
	}
	
	private boolean loadRecords(boolean reset)
	{
		String[] listRecordStores=RecordStore.listRecordStores();
		boolean exists=false;
		
		if(listRecordStores!=null)
		{
			for(int i=0;i<listRecordStores.length;i++)
			{
				if(listRecordStores[i].equals("studio.paintball"))
				{
					exists=true;
					break;
				}
			}
		}
		
		try
		{
			if(exists && reset)
			{
				RecordStore.deleteRecordStore("studio.paintball");
				exists=false;
			}

			// When the store did not exist or was just deleted, saveRecords(true) fills in
			// defaults and adds the settings record, which sets recordId.
			recordStore=RecordStore.openRecordStore("studio.paintball",true);
			if(exists==false)
			{
				saveRecords(true);
				return true;
			}
			
			//the settings record is the one that does not start with the map signature
			RecordEnumeration r=recordStore.enumerateRecords(null,null,false);
			recordId=-1;
			byte[] theBytes=null;
			while(r.hasNextElement())
			{
				int currentId=r.nextRecordId();
				byte[] buffer=recordStore.getRecord(currentId);
				// Map records are stored starting with the map signature, so the first record
				// whose first byte differs is taken as settings.
				if(buffer[0]!=GameCanvas.mapSignature[0]) { recordId=currentId; break; }
			}
			if(recordId==-1) return false;
			theBytes=recordStore.getRecord(recordId);
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream(theBytes));
			canvas.settingValue=dis.readInt();
			int clientX=dis.readInt();
			if(clientX==-1) canvas.autoClientX=true;
			else { canvas.clientX=clientX; canvas.autoClientX=false; }
			canvas.settingFlag=dis.readBoolean();
			boolean nightMap=dis.readBoolean();
			if(nightMap!=canvas.nightMode) canvas.toggleNightMode();
			// The read order here must match the write order in saveRecords exactly, or every
			// later field is misread.
			for(int i=0;i<bestTimes.length;i++) for(int j=0;j<3;j++) for(int k=0;k<3;k++) bestTimes[i][j][k]=dis.readInt();
			for(int i=0;i<3;i++) for(int j=0;j<3;j++) missionsDone[i][j]=dis.readInt();
			for(int i=0;i<10;i++)
			{
				highScores[i]=dis.readInt();
				highScoreNames[i]=dis.readUTF();
			}
			nickname=dis.readUTF();
			clanName=dis.readUTF();
			bestAverage=dis.readInt();
			scoresChanged=dis.readBoolean();
			for(int i=0;i<10;i++)
			{
				recordIds[i]=dis.readInt();
				// mapCount is only incremented here, so it counts occupied slots only when it
				// starts at zero, as it does from the constructor.
				if(recordIds[i]!=-1) mapCount++;
				mapTitles[i]=dis.readUTF();
				mapIds[i]=dis.readUTF();
				mapRated[i]=dis.readBoolean();
			}
			userId=dis.readUTF();
			dis.close();
			return true;
		}
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}
	
	public void saveRecords(boolean writeDefaults) throws Exception
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		dos.writeInt(canvas.settingValue);
		// A value of -1 stands for automatic clientX; loadRecords turns it back into autoClientX.
		dos.writeInt(canvas.autoClientX?-1:canvas.clientX);
		dos.writeBoolean(canvas.settingFlag);
		dos.writeBoolean(canvas.nightMode);
		for(int i=0;i<bestTimes.length;i++) for(int j=0;j<3;j++) for(int k=0;k<3;k++)
		{
			if(writeDefaults) bestTimes[i][j][k]=900;
			dos.writeInt(bestTimes[i][j][k]);
		}
		for(int i=0;i<3;i++) for(int j=0;j<3;j++) dos.writeInt(missionsDone[i][j]);
		for(int i=0;i<10;i++)
		{
			if(writeDefaults)
			{	highScores[i]=300+i*35;
				highScoreNames[i]="anonym";
			}
			dos.writeInt(highScores[i]);
			dos.writeUTF(highScoreNames[i]);
		}
		if(writeDefaults)
		{	nickname="noname";
			clanName="";
			bestAverage=900;
			scoresChanged=false;
		}
		dos.writeUTF(nickname);
		dos.writeUTF(clanName);
		dos.writeInt(bestAverage);
		dos.writeBoolean(scoresChanged);
		for(int i=0;i<10;i++)
		{
			if(writeDefaults)
			{	recordIds[i]=-1;
				mapTitles[i]="";
				mapIds[i]="";
				mapRated[i]=false;
			}
			dos.writeInt(recordIds[i]);
			dos.writeUTF(mapTitles[i]);
			dos.writeUTF(mapIds[i]);
			dos.writeBoolean(mapRated[i]);
		}
		if(writeDefaults) userId="000000";
		dos.writeUTF(userId);
		dos.close();
		
		byte[] buffer=baos.toByteArray();
		// With defaults a new record is added and its id kept; otherwise the existing settings
		// record at recordId is overwritten.
		if(writeDefaults) recordId=recordStore.addRecord(buffer,0,buffer.length);
		else recordStore.setRecord(recordId,buffer,0,buffer.length);
	}
	
	public void deleteMap(int mapIndex)
	{
		mapTitles[mapIndex]="";
		mapIds[mapIndex]="";
		mapRated[mapIndex]=false;
		// Resets the slot's best-time row to the 900 default, at row mapIndex+resourceCount.
		for(int i=0;i<3;i++) for(int j=0;j<3;j++) bestTimes[mapIndex+resourceCount][i][j]=900;
		mapCount--;
		try
		{
			// recordIds is reset and the settings saved only after the delete succeeds; if the
			// delete throws, both steps are skipped.
			recordStore.deleteRecord(recordIds[mapIndex]);
			recordIds[mapIndex]=-1;
			saveRecords(false);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	//each key char is masked with a random nibble; both are written as letters
	private final String randomToken()
	{
		Random random=new Random(System.currentTimeMillis());
		char[] key={};
		char[] buffer=new char[32];
		for(int i=0;i<16;i++)
		{
			int mask=Math.abs(random.nextInt()%16);
			buffer[i*2+0]=(char)('A'+((key[i]^mask)));
			buffer[i*2+1]=(char)('A'+mask);
		}
		return new String(buffer);
	}
	
	private static byte[] readBody(InputStream is,int length) throws IOException
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		byte[] chunk=new byte[1024];
		int remaining=length;
		int numRead;
		// Reads at most length bytes in chunks of up to 1024 and stops early when read returns 0
		// or -1; for length 2500 the reads are 1024, 1024 and 452.
		while(remaining>0 && (numRead=is.read(chunk,0,Math.min(chunk.length,remaining)))>0)
		{
			baos.write(chunk,0,numRead);
			remaining-=numRead;
		}
		return baos.toByteArray();
	}
	
	private String decodeChars(short[] theChars)
	{
		char[] arr=new char[theChars.length];
		// Each stored value is halved to give one char, so 130 gives char code 65.
		for(int i=0;i<theChars.length;i++) arr[i]=(char)(theChars[i]/2);
		return new String(arr);
	}
	
	public void run()
	{
		// The thread is captured at start; stopWorker sets worker to null, so each later
		// currentThread!=worker check means the job was cancelled.
		Thread currentThread=worker;
		boolean error=false;
		String errorAdd=null;
		if(mode==0) //the map downloader
		{
			String theId=new String(mapId);
			StringBuffer sb=new StringBuffer("http://www.mapserver.example/maps/load.php?userid=");
				sb.append(userId);
			sb.append("&mapid=");
				sb.append(theId);
			sb.append("&checknum=");
				// Divides the time in ms by 100000, so this value changes every 100 seconds.
				sb.append(System.currentTimeMillis()/100000);
			sb.append("&language=");
				sb.append(canvas.language);
			InputStream is=null;
			byte[] buffer=null;
			HttpConnection hc=null;
			try
			{
				hc=(HttpConnection)Connector.open(sb.toString(),Connector.READ,true);
				hc.setRequestMethod("GET");
				hc.setRequestProperty("Connection","Close");
				int rc=hc.getResponseCode();
				if(rc!=HttpConnection.HTTP_OK) { error=true; errorAdd="code"+rc; }
				else
				{
					is=hc.openInputStream();
					// After a cancel the canvas returns to its earlier state and the connection is
					// dropped without reading.
					if(currentThread!=worker) { canvas.state=canvas.returnState; is.close(); hc.close(); return; }
					int msize=(int)hc.getLength(); 		
					// A negative length means the server sent none, so bytes are read one at a
					// time until end of stream.
					if(msize>=0)
					{	buffer=readBody(is,msize);
					}
					else
					{
						ByteArrayOutputStream baos=new ByteArrayOutputStream();
						int c;
						while((c=is.read())!=-1) baos.write(c);
						buffer=baos.toByteArray();
					}
					is.close();
				}
				hc.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				error=true;
				errorAdd=e.getClass().getName()+":"+e.getMessage();
				try { if(hc!=null) hc.close(); } catch(Exception f) { }
			}
			if(!error) //do not parse on error
			{
				//successful downloading
				if(buffer.length<"000000".length()+GameCanvas.mapSignature.length) error=true; //invalid map
				if(currentThread!=worker) { canvas.state=canvas.returnState; return; }
				if(!error)
				{
					// The body starts with a six-character user id; a local id still at the
					// default is replaced by the one from the server.
					String theUserId=new String(buffer,0,"000000".length());
					//check user id...
					if(userId.equals("000000")) userId=theUserId;
					
					//check unique ID
					for(int i=0;i<GameCanvas.mapSignature.length;i++) if(buffer["000000".length()+i]!=GameCanvas.mapSignature[i]) { error=true; break; }
				}
				if(!error)
				{
					if(currentThread!=worker) { canvas.state=canvas.returnState; return; }
					DataInputStream dis=new DataInputStream(new ByteArrayInputStream(buffer));
					String name=null;
					boolean rated=false;
					try
					{
						// After the id and the signature come the map title as UTF and a rated
						// flag; if these fail to parse, name stays null and rated stays false.
						dis.skipBytes("000000".length());
						dis.skipBytes(GameCanvas.mapSignature.length);
						name=dis.readUTF();
						rated=dis.readBoolean();
						dis.close();
					}
					catch(Exception e) { e.printStackTrace(); }
					
					int usedId=0;
					while(recordIds[usedId]!=-1) usedId++;
					if(currentThread!=worker) { canvas.state=canvas.returnState; return; }
					// Clearing running here makes stopWorker do nothing from now on, so the store
					// writes below finish.
					running=false;
					try
					{
						// The six-byte id prefix is left out, so the stored record starts with the
						// map signature that loadRecords uses to tell it apart from settings.
						recordIds[usedId]=recordStore.addRecord(buffer,"000000".length(),buffer.length-"000000".length());
					}
					catch(Exception e)
					{
						error=true;
						recordIds[usedId]=-1;
						e.printStackTrace();
					}
					if(!error)
					{
						mapTitles[usedId]=name;
						mapRated[usedId]=rated;
						mapIds[usedId]=theId;
						try { saveRecords(false); }
						catch(Exception e)
						{
							error=true;
							// If saving settings fails, the new map record is removed so that no
							// record is left outside recordIds.
							try { recordStore.deleteRecord(recordIds[usedId]); } catch(Exception f) { }
							recordIds[usedId]=-1;
						}
					}
					if(!error) mapCount++;
					else
					{
						recordIds[usedId]=-1;
						mapTitles[usedId]="";
					}
				}
			} 
			if(error)
			{
				String name=null;
				if(buffer!=null)
				{
					try
					{
						DataInputStream dis=new DataInputStream(new ByteArrayInputStream(buffer));
						int c=dis.readInt();
						//a leading zero is followed by a message from the server
						if(c==0) name=dis.readUTF();
					}
					catch(Exception f) { }
				}
				String message=messages[0];
				if(name!=null) message+="|"+name;
				if(errorAdd!=null) message+="|"+errorAdd;
				canvas.showMessage(message,canvas.returnState);
			}
			else canvas.state=canvas.returnState;
			return;
		}
		//build the request URL from the encoded parts
		StringBuffer sb=new StringBuffer(decodeChars(urlHead));
		sb.append(decodeChars(urlTail));
		if(mode==1)
		{
			sb.append(decodeChars(urlFieldA));
			sb.append(nickname);
			sb.append(decodeChars(urlFieldB));
			sb.append(clanName);
			sb.append(decodeChars(urlFieldC));
			sb.append(bestAverage);
			sb.append(decodeChars(urlFieldD));
		}
		HttpConnection hc;
		InputStream is;
		byte[] buffer;
		// Up to five attempts: the loop goes on only while error is false, and --retry ends it
		// after the fifth.
		int retry=5;
		do
		{
			hc=null;
			is=null;
			buffer=null;
			String theToken=null;
			try
			{
				if(mode==1)
				{
					// A new token is made on each attempt and added to the end of the submit URL.
					theToken=randomToken();
					hc=(HttpConnection)Connector.open(sb.toString()+theToken);
				}
				else hc=(HttpConnection)Connector.open(sb.toString());
				is=hc.openInputStream();
				if(currentThread!=worker) { is.close(); hc.close(); return; }
				int msize=(int)hc.getLength(); 		
				if(msize>=0)
				{	buffer=readBody(is,msize);
				}
				else
				{
					ByteArrayOutputStream baos=new ByteArrayOutputStream();
					int c;
					while((c=is.read())!=-1) baos.write(c);
					buffer=baos.toByteArray();
				}
				is.close();
				hc.close();  
			}
			catch(Exception e)
			{
				e.printStackTrace();
				error=true;
				try { if(is!=null) is.close(); } catch(Exception f) { }
				try { if(hc!=null) hc.close(); } catch(Exception f) { }
			}
			if(buffer!=null) for(int i=0;i<buffer.length;i++) System.out.print((char)buffer[i]);
			System.out.println();
			if(!error)
			{
				if(currentThread!=worker) return;
				// A two-byte "ok" is success; an eight-byte reply from e to y ends all retries
				// with an error; a ten-byte reply from e to t keeps error false and tries again;
				// any other reply is parsed as scores.
				if(buffer.length==2 && buffer[0]=='o' && buffer[1]=='k') break;
				else if(buffer.length==8 && buffer[0]=='e' && buffer[7]=='y') { retry=0; error=true; }
				else if(buffer.length==10 && buffer[0]=='e' && buffer[9]=='t') { error=false; }
				else
				{
					running=false;
					error=parseHighScores(buffer);
					if(!error)
					{
						if(mode==1) scoresChanged=false;
						try { saveRecords(false); } catch(Exception e) { error=true; } 
					}
					break;
				}
			}
		}
		while(!error && --retry>0);
		// retry only reaches 0 through the eight-byte reply or through five ten-byte replies in a
		// row, and both count as failure.
		if(retry==0) error=true;
		running=false;
		if(error) canvas.showMessage(messages[1],canvas.returnState);
		else canvas.state=canvas.returnState;
	}
	
	/**
	 * Parses name,score; pairs and puts them at the top of the table. It returns true on error, so
	 * an empty body counts as success and changes nothing.
	 */
	private boolean parseHighScores(byte[] buffer)
	{
		String[] newNames=new String[10];
		int[] newScores=new int[10];
		
		if(buffer.length==0) return false;
		StringBuffer sb=new StringBuffer();
		boolean error=false;
		int phase=0; int counter=0;
		for(int i=0;i<buffer.length;i++)
		{
			char c=(char)buffer[i];
			// Control characters below 0x14, such as CR and LF, are skipped.
			if(c<'\u0014') continue;
			if(phase==0 && c==',')
			{
				newNames[counter]=sb.toString().trim();
				if(newNames[counter].length()<3) //short name
				{
					for(int j=0;j<3;j++)
					{
						if(newNames[counter].length()<3) newNames[counter]=newNames[counter]+"_";
					}
					// A name shorter than three chars ends parsing; if sb still holds its text,
					// the check after the loop flags an error.
					break;
				}
				else
				{
					sb.setLength(0);
					phase=1;
				}
			}
			else if(phase==1 && c==';')
			{
				try { newScores[counter]=Integer.parseInt(sb.toString()); }
				catch(NumberFormatException e) { error=true; counter++; break; }
				counter++;
				sb.setLength(0);
				// A tenth entry counts as an error, so at most nine new entries are merged.
				if(counter>=10) { error=true; break; }
				phase=0;
			}
			else sb.append(c);
		}
		if(sb.length()>0) error=true; //an entry left unfinished
		if(!error)
		{
			// Shifts old rows down by counter, dropping the bottom ones; with counter 2, rows 0 to
			// 7 move to rows 2 to 9.
			for(int i=9;i>=counter;i--)
			{
				highScoreNames[i]=highScoreNames[i-counter];
				highScores[i]=highScores[i-counter];
			}
			for(int i=0;i<counter;i++)
			{
				highScoreNames[i]=newNames[i];
				highScores[i]=newScores[i];
			}
		}
		return error;
	}
	
	public void startCheck()
	{
		worker=new Thread(this);
		// mode and worker are set before start so that run sees them; running lets stopWorker
		// cancel the job.
		mode=2;
		running=true;
		worker.start();
	}
	
	public void startDownload(String id)
	{
		mapId=id;
		mode=0;
		worker=new Thread(this);
		running=true;
		worker.start();
	}
	
	public void startSubmit()
	{
		worker=new Thread(this);
		mode=1;
		running=true;
		worker.start();
	}
	
	public void stopWorker()
	{
		if(running)
		{
			// run compares its captured thread with worker, so setting it to null makes run return
			// at its next check without touching the canvas state again.
			worker=null;
			canvas.state=canvas.returnState;
			running=false;
		}
	}
	
	/**
	 * Each array holds a URL part as doubled char codes that decodeChars halves; run joins head
	 * and tail, and in mode 1 it adds fields A to D.
	 */
	public final short[] urlHead=new short[]{

};
	
	public final short[] urlFieldA=new short[]{

};
	public final short[] urlFieldB=new short[]{

};
	public final short[] urlFieldC=new short[]{

};
	public final short[] urlFieldD=new short[]{

};
	public final short[] urlTail=new short[]{

};
}
