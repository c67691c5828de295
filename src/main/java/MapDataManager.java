/*
 * Keeps the game's persistent state in the record store "example.paintball". Record 1 holds canvas
 * settings; record 2 holds best times, the mission table and the score table; record 3 holds the
 * ten download slots and a user id; any further records hold downloaded maps. initStore loads or
 * creates these when the object is built, and each save method rewrites its one record. One of the
 * start methods runs run on a new thread, either to download a map into a free slot or to exchange
 * scores with a server. cancelPending, or a newer start call, replaces worker so that the older
 * thread stops at its next check.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class MapDataManager implements Runnable
{
    public JaniceMain midlet;

    public TacticalCanvas canvas;

    public String mapId;

    /**
     * Thread of the current request; each start call replaces it and cancelPending sets it to
     * null, which makes a running thread give up at its next check.
     */
    private Thread worker;

    /**
     * 0 downloads mapId, 1 submits the player's score, 2 only refreshes the score table; run reads
     * it to pick its branch.
     */
    private int mode;

    /**
     * Set by each start call and cleared once the worker gets past the point where a cancel still
     * applies; cancelPending does nothing while it is false.
     */
    private boolean busy;

    public static final String resourcePaths[]={"/map1.bin","/map2.bin","/map3.bin","/map4.bin","/map5.bin","/map6.bin","/map7.bin","/map8.bin","/map9.bin","/map10.bin","/map11.bin"}; //bundled map resources

    public static final String mapNames[]={"Map 1","Map 2","Map 3","Map 4","Map 5",  "Map 6","Map 7","Map 8","Map 9","Map 10","Map 11"}; //default map names

    /**
     * Index of the first downloaded map: indexes below it are bundled resources, and index
     * resourceCount+k is saved slot k.
     */
    public static final int resourceCount=resourcePaths.length;

    /**
     * Number of slots holding a downloaded map; counted while loading, raised after a download,
     * lowered by clearSlot.
     */
    public int savedCount;

    /**
     * Ten-entry score table with entry 0 first; new entries from the server are inserted at the
     * front.
     */
    public int scores[]=new int[10];
    
    public String scoreNames[]=new String[10];

    public String playerName;

    public String playerTag;

    public int bestAverage;

    public boolean scoresChanged;

    public int missionsDone[][]={{1,1,1},{1,1,1},{1,1,1}};

    public int recordIds[]=new int[10]; //record ids of the saved maps, -1 for a free slot

    public String mapCodes[]=new String[10]; //map ids of the saved maps, as sent to the server

    public String titles[]=new String[10]; //saved map titles

    public boolean flags[]=new boolean[10]; //flag read from each downloaded map

    private String userId; //user id sent with map downloads, "000000" until the server assigns one

    /**
     * Rows 0 to resourceCount-1 belong to bundled maps and the next ten to the saved slots, 21
     * rows in all.
     */
    public int bestTimes[][][]=new int[resourceCount+10][3][3]; //best time of every map by mission type and difficulty, 900 for none

    public String messages[]=new String[2]; //error messages for map download and score exchange

    private RecordStore store; //storage

    /**
     * Pieces of the score exchange address; each value is twice a character code, and run joins
     * them through decodeChars.
     */
    public final short encodedSeg1[]={208,232,232,224,116,94,94,218,194,224,230,92,202,240,194,218,224,216,202,94,218,194,224,230,94},
                       encodedSeg2[]={126,220,194,218,202,122}, encodedSeg3[]={76,198,222,200,202,122}, encodedSeg4[]={76,232,210,218,202,122},
                       encodedSeg5[]={76,232,222,214,202,220,122}, encodedSeg6[]={230,198,222,228,202,230,92,224,208,224};

    /**
     * Loads saved state straight into this object and into the canvas, so the canvas must already
     * exist when this runs; a failed load is only printed.
     */
    public MapDataManager(JaniceMain midlet,TacticalCanvas canvas)
    {
        this.midlet=midlet;

        this.canvas=canvas;

        if(!initStore(false)) System.out.println("Some fucking memory problem.");
    }

    /**
     * Called from the MIDlet's destroyApp; errors are printed and ignored.
     */
    public void closeStore()
    {
        try{ store.closeRecordStore(); }

        catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Index 0 to resourceCount-1 opens a bundled file, and resourceCount+k opens the record of
     * slot k; index 13, for example, reads slot 2. A free slot holds -1, which getRecord rejects
     * with an exception.
     */
    public InputStream openMapStream(int index) throws Exception //opens the data of a map
    {         
       if(index<resourceCount) //bundled resource
       {
          return getClass().getResourceAsStream(resourcePaths[index]); 
       }

       else
       {
          return new ByteArrayInputStream(store.getRecord(recordIds[index-resourceCount])); //downloaded map kept in the record store
       }
    }

    /**
     * With reset true, an existing store is deleted first. A new store gets default records; an
     * existing one is read back in the layout the save methods write. Returns false on any
     * exception, and fields read before the failure keep their loaded values.
     */
    private boolean initStore(boolean reset)
    {
        String names[]; boolean exists=false;
        
        names=RecordStore.listRecordStores();
        
        // listRecordStores returns null when the MIDlet has no stores yet.
        if(names!=null) //check whether the store already exists
        {
           for(int i=0;i<names.length;i++)
           {
              if(names[i].equals("example.paintball"))
              {
                 exists=true;
                 break;
              }
           }
            
        }

        try
        {
            if(exists&&reset) //delete the existing store
            {
               RecordStore.deleteRecordStore("example.paintball"); 

               exists=false;
            }

            store=RecordStore.openRecordStore("example.paintball",true); //create

            // A fresh record store numbers records from 1, so these three calls must run in this
            // order to place settings, scores and slots at ids 1, 2 and 3, the ids that later
            // setRecord and getRecord calls use.
            if(!exists) //write default data to records 1,2,3
            {
                saveSettings(true);
                saveScores(true);
                saveSlots(true);
            }

            else
            {

                byte buffer[]=store.getRecord(1);
                
                DataInputStream data=new DataInputStream(new ByteArrayInputStream(buffer));

                // Field order must match saveSettings: int detail, int difficulty, boolean sound,
                // boolean mirrored.
                canvas.lowDetail=data.readInt()==1;

                int difficulty=data.readInt();

                // -1 is what saveSettings writes when the player is to be asked for a difficulty.
                if(difficulty==-1)
                   canvas.askDifficulty=true;
                else
                {
                   canvas.selectedDifficulty=difficulty;
                   canvas.askDifficulty=false;
                }

                canvas.soundEnabled=data.readBoolean();    

                // The side is changed through switchWeaponSide and only when the stored value
                // differs from the canvas's current one.
                if(data.readBoolean()!=canvas.mirrored)
                   canvas.switchWeaponSide();

                data.close();
                
                buffer=store.getRecord(2); //RECORD 2
                
                data=new DataInputStream(new ByteArrayInputStream(buffer));

                // Layout matches saveScores: 21x3x3 best times, the 3x3 mission table, ten score
                // and name pairs, then name, tag, average and changed flag. A record written with
                // a different resourceCount would be read out of step.
                for(int i=0;i<bestTimes.length;i++) //best times
                for(int j=0;j<3;j++)
                for(int k=0;k<3;k++)
                bestTimes[i][j][k]=data.readInt();

                for(int i=0;i<3;i++)
                for(int j=0;j<3;j++)
                missionsDone[i][j]=data.readInt();

                for(int i=0;i<10;i++) //global scores
                {
                   scores[i]=data.readInt();
                   scoreNames[i]=data.readUTF();
                }

                playerName=data.readUTF();

                playerTag=data.readUTF();

                bestAverage=data.readInt();

                scoresChanged=data.readBoolean();

                data.close();

                buffer=store.getRecord(3); //RECORD 3

                data=new DataInputStream(new ByteArrayInputStream(buffer));

                for(int i=0;i<10;i++) //stored maps info
                {
                   // savedCount starts at 0 and is counted here from occupied slots.
                   recordIds[i]=data.readInt(); //actual records in the store

                   if(recordIds[i]!=-1)
                     savedCount++;

                   titles[i]=data.readUTF(); //SAVED map titles. NOT to be confused with the default ones.

                   mapCodes[i]=data.readUTF();

                   flags[i]=data.readBoolean();
                }
          
                userId=data.readUTF();
    
                data.close();
            }
        }

        catch(Exception e)
        {
          e.printStackTrace();

          return false;
        }

       return true;
    }


  //SAVING METHODS ARE HERE...
    public void saveSettings(boolean writeDefaults)  throws Exception {

      // Stores the current canvas values; writeDefaults only chooses between appending the record,
      // on a new store where it becomes id 1, and overwriting record 1.
      ByteArrayOutputStream binary = new ByteArrayOutputStream();
      DataOutputStream data=new DataOutputStream(binary);
            
      data.writeInt(canvas.lowDetail ? 1 : 0);

      // Writes -1 while askDifficulty is set, the value initStore turns back into askDifficulty.
      data.writeInt(canvas.askDifficulty ? -1 : canvas.selectedDifficulty);

      data.writeBoolean(canvas.soundEnabled);

      data.writeBoolean(canvas.mirrored);

      data.close();

      byte[] buffer = binary.toByteArray();

      if(writeDefaults)
         store.addRecord(buffer,0,buffer.length);
      else
         store.setRecord(1,buffer,0,buffer.length);
    }

    /**
     * With writeDefaults, every best time becomes 900, the score table is filled under the name
     * "anonym", and the player fields are reset before writing; record 2 is then appended on a new
     * store, or overwritten otherwise.
     */
    public void saveScores(boolean writeDefaults) throws Exception {
      
      ByteArrayOutputStream  binary = new ByteArrayOutputStream();
      DataOutputStream data=new DataOutputStream(binary);

      for(int i=0;i<bestTimes.length;i++)
      for(int j=0;j<3;j++)
      for(int k=0;k<3;k++)
      {
        if(writeDefaults) 
           bestTimes[i][j][k]=900;
            
        data.writeInt(bestTimes[i][j][k]);
      }

      for(int i=0;i<3;i++)
      for(int j=0;j<3;j++)
         data.writeInt(missionsDone[i][j]);

      for(int i=0;i<10;i++)
      {
        if(writeDefaults)
        {
           // Entry i gets 300+35*i, so entry 0 is 300 and entry 9 is 615.
           scores[i]=300+i*35;

           scoreNames[i]="anonym";
        }
            
        data.writeInt(scores[i]);

        data.writeUTF(scoreNames[i]);
      }

      if(writeDefaults)
      {
         playerName="noname";

         playerTag="";

         bestAverage=900;

         scoresChanged=false;
      }

      data.writeUTF(playerName);

      data.writeUTF(playerTag);

      data.writeInt(bestAverage);

      data.writeBoolean(scoresChanged);
            
      data.close();
                
      byte[] buffer = binary.toByteArray();

      if(writeDefaults)
      {   
         store.addRecord(buffer,0,buffer.length);
         buffer=store.getRecord(2);
      }

      else
         store.setRecord(2,buffer,0,buffer.length);
    }

    /**
     * For each of the ten slots this writes the record id (-1 when free), title, map code and
     * flag, then the user id. Defaults free every slot and set the user id to "000000", the value
     * run treats as not yet assigned.
     */
    public void saveSlots(boolean writeDefaults) throws Exception
    {          
      ByteArrayOutputStream  binary = new ByteArrayOutputStream();
      DataOutputStream  data = new DataOutputStream(binary);
            
      for(int i=0;i<10;i++){

        if(writeDefaults)
        {
           recordIds[i]=-1;

           titles[i]="";

           mapCodes[i]="";

           flags[i]=false;
        }

        data.writeInt(recordIds[i]);

        data.writeUTF(titles[i]);

        data.writeUTF(mapCodes[i]);

        data.writeBoolean(flags[i]);
      }

      if(writeDefaults)
         userId="000000";
            
      data.writeUTF(userId);

      data.close();
                
      byte[] buffer = binary.toByteArray();

      if(writeDefaults)
      {   
         store.addRecord(buffer,0,buffer.length);
         buffer=store.getRecord(3);
      }

      else
         store.setRecord(3,buffer,0,buffer.length);
    }

    /**
     * Expects an occupied slot. Its best times live in row slot+resourceCount, so slot 0 is row
     * 11. savedCount is lowered before the delete, and if the delete throws, the slot keeps its
     * record id and records 2 and 3 are not rewritten.
     */
    public void clearSlot(int slot)
    {
      titles[slot]="";

      mapCodes[slot]="";

      flags[slot]=false;

      for(int i=0;i<3;i++)
      for(int j=0;j<3;j++)       
         bestTimes[slot+resourceCount][i][j]=900;

      savedCount--;
            
      try
      {
        store.deleteRecord(recordIds[slot]);

        recordIds[slot]=-1;

        saveScores(false);

        saveSlots(false);
      }

      catch(Exception e){ e.printStackTrace(); }
    }
    

    /**
     * Builds a 32-letter token from 16 pairs. For each position a random num from 0 to 15 gives
     * the letter (table entry xor num)+'A' and then num+'A', so every letter is from A to P; a
     * table entry 5 with num 3 gives 5^3=6, so the letters are 'G' and 'D'. The generator is
     * seeded with the current time.
     */
    private final String makeRandomToken()
    {
      Random rand = new Random(System.currentTimeMillis()); final char keybuffer[]={9,3,14,0,7,12,5,10,1,15,6,2,11,4,13,8};

      char arr[] = new char[32], num = 0;

      for(int i=0;i<16;i++)
      {
         num=(char)(Math.abs(rand.nextInt() % 16));

         arr[i*2+0] = (char)((keybuffer[i] ^ num)+'A');

         arr[i*2+1] = (char)(num + 'A');
      }

      return new String(arr);
    }

    /**
     * Halves each value with integer division, so 130 becomes 65, which is 'A'.
     */
    private String decodeChars(short n[]) //decodes text stored as doubled char codes
    {
      char c[]=new char[n.length];

      for(int i=0;i<n.length;i++)
         c[i]=(char)(n[i]/2);

      return new String(c);
    }


    /**
     * thisThread is captured once. Each later comparison with worker detects a cancel or a newer
     * start; the thread then returns, in the map branch mostly after putting the menu screen back.
     */
    public void run() //worker thread: downloads a map (mode 0) or exchanges scores with the server (modes 1 and 2)
    {
       final Thread
       thisThread=worker; byte data[]; 
       
       HttpConnection connection=null; InputStream is=null; boolean failedFlag=false;

       if(mode==0) //load maps
       {   
          final String mid=mapId;

          // The request carries the user id, the map id, a time value that changes every 100
          // seconds, and the canvas language.
          StringBuffer uri=new StringBuffer("http://maps.example/maps/load.php?userid=");
          uri.append(userId);
          uri.append("&mapid=");
          uri.append(mid);
          uri.append("&checknum=");
          uri.append(System.currentTimeMillis()/100000); //coarse timestamp
          uri.append("&language=");
          uri.append(canvas.language);
          data=null;

          try
          {
             connection=(HttpConnection)Connector.open(uri.toString());

             is = connection.openInputStream();

             // This check follows the connection open, so a cancel that arrived meanwhile closes
             // the connection unread.
             if(thisThread!=worker)
             {
                canvas.screenState=canvas.menuReturnState;

                is.close(); connection.close();
              
                return;
             }
                   
             // getLength gives -1 when the length is unknown; the loop then reads to end of
             // stream, and otherwise it stops after n bytes.
             int n=(int)connection.getLength();
                   
             {
                ByteArrayOutputStream binary = new ByteArrayOutputStream();
                int d, off=0;
                while((n<=0 || off<n) && (d=is.read())!=-1) { binary.write(d); off++; }
                data=binary.toByteArray();
             }

             is.close();
                   
             connection.close();
          }

          catch(Exception e)
          {
             e.printStackTrace(); failedFlag=true;

             try{ if(is!=null) is.close(); }catch(Exception f){}

             try{ if(connection!=null) connection.close(); }catch(Exception f){}
          }

          if(!failedFlag)
          {
    
             // The reply is six user id bytes followed by the level magic and the map; anything
             // shorter than those two fails.
             if(data.length<"000000".length()+TacticalCanvas.levelFileMagic.length) 
                failedFlag=true;
                      
             if(thisThread!=worker)
             {
                canvas.screenState=canvas.menuReturnState;
              
                return;
             }
                   
             if(!failedFlag)
             {
                String uid=new String(data,0,"000000".length());

                // The id sent by the server is taken only while none has been assigned; it reaches
                // storage with the next saveSlots.
                if(userId.equals("000000")) userId=uid;

                // The bytes after the id must equal TacticalCanvas.levelFileMagic, or the download
                // fails.
                for(int i=0;i<TacticalCanvas.levelFileMagic.length;i++)
                if(data[i+"000000".length()]!=TacticalCanvas.levelFileMagic[i])
                {
                   failedFlag=true;
                   break;
                }
             }

             int slot=-1;
             if(!failedFlag)
             {
                if(thisThread!=worker)
                {
                   canvas.screenState=canvas.menuReturnState;
              
                   return;
                }
                      
                DataInputStream dataInput;
                dataInput=new DataInputStream(new ByteArrayInputStream(data));
                      
                String title=null; boolean solved=false;
                      
                // A title or flag that cannot be read is only printed; the map is still stored,
                // with title null or flag false.
                try
                {
                   dataInput.skipBytes("000000".length());

                   dataInput.skipBytes(TacticalCanvas.levelFileMagic.length);

                   title=dataInput.readUTF();
                      
                   solved=dataInput.readBoolean();

                   dataInput.close();
                }
                      
                catch(Exception e){ e.printStackTrace(); }
                      
                // Takes the first free slot, so at least one slot must hold -1; the scan stops
                // only at such an entry.
                for(slot=0;recordIds[slot]!=-1;slot++);
                      
                if(thisThread!=worker)
                {
                   canvas.screenState=canvas.menuReturnState;
              
                   return;
                }
                         
                // Cleared before storing, so a cancelPending from here on does nothing and the map
                // is kept.
                busy=false;
                      
                // The six id bytes are left out, so the stored record begins with the magic, as
                // openMapStream hands it out.
                try{ recordIds[slot]=store.addRecord(data,"000000".length(),data.length-"000000".length()); }
                      
                catch(Exception e)
                {
                   failedFlag=true; recordIds[slot]=-1;
                   e.printStackTrace();
                }
                      
                if(!failedFlag)
                {
                   titles[slot]=title;

                   flags[slot]=solved; 

                   mapCodes[slot]=mid;
                         
                   // If record 3 cannot be written, the new map record is deleted again so that
                   // the store and the slot table agree.
                   try{ saveSlots(false); }
                         
                   catch(Exception e)
                   {
                      failedFlag=true;

                      try{ store.deleteRecord(recordIds[slot]); }catch(Exception f){}

                      recordIds[slot]=-1;
                   }
                }
             }
                   
             if(!failedFlag)
                savedCount++;
                   
             else if(slot!=-1)
             {
                // On any failure after a slot was chosen, that slot is freed again.
                recordIds[slot]=-1; titles[slot]="";
             }
          }
         
                if(thisThread!=worker) return;

                if(failedFlag)
                {
                   // On failure, a reply that starts with an int 0 is read as a server message and
                   // appended below messages[0]; any other reply, or none, shows messages[0]
                   // alone.
                   DataInputStream dataInput; String serverMessage=null;
                   
                   if(data!=null)
                   {
                       try
                       {
                          dataInput=new DataInputStream(new ByteArrayInputStream(data));

                          if(dataInput.readInt()==0)
                          serverMessage=dataInput.readUTF();
                       }

                       catch(Exception e)
                       {
                          serverMessage=null;
                       }
                    
                   }

                   String message=messages[0];

                   if(serverMessage!=null)
                   {
                      message+="\n"; message+=serverMessage;
                   }

                   canvas.showMessage(message,canvas.menuReturnState);
                }
                      
                else
                {
                   canvas.screenState=canvas.menuReturnState;
                }
          return;
       }
         
       else
       {
      
          // Mode 1 appends the player's name, tag, best average and a fresh token to the joined
          // address; mode 2 sends the joined address alone.
          StringBuffer uri=new StringBuffer(decodeChars(encodedSeg1));

          uri.append(decodeChars(encodedSeg6));

          if(mode==1)
          {
             uri.append(decodeChars(encodedSeg2));

             uri.append(playerName);

             uri.append(decodeChars(encodedSeg3));

             uri.append(playerTag);

             uri.append(decodeChars(encodedSeg4));

             uri.append(bestAverage);

             uri.append(decodeChars(encodedSeg5));

             uri.append(makeRandomToken()); 
          }

          // tries drops by one on each pass that does not end the loop first; hitting 0 is
          // reported as failure after the loop.
          int tries=5; data=null;

          while(true) //retries only while the server answers with the 10-byte "e...t" reply
          {
             try
             {
                connection=(HttpConnection)Connector.open(uri.toString());

                is = connection.openInputStream();

                if(thisThread!=worker)
                {            
                   is.close(); connection.close();

                   return;
                }
                   
                int n=(int)connection.getLength();
                      
                {
                   ByteArrayOutputStream binary=new ByteArrayOutputStream();
                   int d, off=0;
                   while((n<=0 || off<n) && (d=is.read())!=-1) { binary.write(d); off++; }
                   data=binary.toByteArray();
                }

                is.close();
                      
                connection.close();
             }

             catch(Exception e)
             {
                e.printStackTrace(); failedFlag=true;

                try{ if(is!=null) is.close(); }catch(Exception f){}

                try{ if(connection!=null) connection.close(); }catch(Exception f){}
             }
              
              if(!failedFlag)
              {
                        
                 if(thisThread!=worker)
                 {
                    
                    return;
                 } 
                 
                 // A reply of exactly "ok" ends with success and leaves the table as it is. Eight
                 // bytes from 'e' to 'y' fail, ten bytes from 'e' to 't' retry, and anything else
                 // is parsed as a new score table.
                 if(data.length==2 && data[0]=='o' && data[1]=='k') break;
                 
                 if(data.length==8 && data[0]=='e' && data[7]=='y') failedFlag=true;

                 else if(data.length!=10 || data[0]!='e' || data[9]!='t')
                 {
                    busy=false;

                    // parseHighScores returns true on failure; on success mode 1 clears
                    // scoresChanged and record 2 is rewritten with the new table.
                    failedFlag=parseHighScores(data);

                    if(!failedFlag)
                    {
                       if(mode==1) scoresChanged=false;

                       try{ saveScores(false); }

                       catch(Exception e){ failedFlag=true; }
                    }

                    break;
                 }
              }

              // A network exception or the eight-byte reply sets failedFlag, so the loop ends here
              // without retrying.
              tries--; if(!failedFlag && tries>0) continue;

              break;
          }     
         
                // Five retry replies in a row use up tries; a success or parsed table leaves the
                // loop before the decrement, so tries stays above 0.
                if(tries==0)
                   failedFlag=true;
                
                if(thisThread!=worker) return;

                busy=false;

                if(failedFlag)
                {                    
                   canvas.showMessage(messages[1],canvas.menuReturnState);
                }

                else
                {                    
                   canvas.screenState=canvas.menuReturnState;
                }
          return;           
       }
    } 
    

    /**
     * Reads up to ten "name,score;" entries. Names are trimmed and need at least three characters,
     * and scores must parse as an int. It fails on a bad entry, on text left over, or on fewer
     * than three entries. On success the count new entries go to the front and the older ones
     * shift down, dropping the last count. For example "abc,120;defg,150;hij,90;" gives count 3,
     * moving old entries 0..6 to 3..9. Returns true on failure.
     */
    private boolean parseHighScores(byte data[])
    {
        String newNames[]=new String[10];
        
        int newScores[]=new int[10];
        
        StringBuffer text=new StringBuffer();
        
        boolean failedFlag=false;
        
        int count=0,state=0;

        for(int i=0;i<data.length;i++)
        {
           final char c=(char)data[i];

           // Each byte becomes one char; values below 0x14, which include CR, LF and tab, are
           // dropped wherever they appear.
           if(c<0x14) continue;
           
           if(state==0)
           {     
              if(c!=',')
                 text.append(c);

              else
              {      
                 newNames[count]=text.toString().trim();

                 if(newNames[count].length()<3)
                 {
                    failedFlag=true; break;
                 }
                 
                 text.delete(0, text.length());

                 state=1;
              }
           }
              
           else if(state==1)
           {
              if(c!=';')   
                  text.append(c);
                          
              else
              {                     
                 try
                 {
                    newScores[count]=Integer.parseInt(text.toString());
                 }
                        
                 catch(NumberFormatException e)
                 {
                    failedFlag=true; count++; break;
                 }
                        
                 count++; 
                 
                 text.delete(0, text.length()); 
                 
                 // After ten entries the rest of the reply is ignored; text was just cleared, so
                 // the leftover check passes.
                 if(count>=10) break;
                 
                 state=0;
              }
           }
        }
        
        // text still holds a name or score with no closing ',' or ';'.
        if(text.length()>0) //an entry left unfinished
        {
           failedFlag=true;
        }
        
        else if(count<3)
           failedFlag=true;
        
        if(!failedFlag)
        {
           // The shift runs from the bottom up so no entry is overwritten before it is copied;
           // with count 10 nothing moves.
           for(int i=9;i>=count;i--)
           {
              scoreNames[i]=scoreNames[i-count]; scores[i]=scores[i-count];
           }
              
           for(int i=0;i<count;i++)
           {
              scoreNames[i]=newNames[i]; scores[i]=newScores[i];
           }
        }
        
        return failedFlag;
    }
    

    /**
     * Each start method sets mode and a new worker before starting it; replacing worker makes any
     * thread left from an earlier call stop at its next check.
     */
    public void startRefresh()
    {
       worker=new Thread(this); mode=2; 
       
       busy=true;
       
       worker.start();
    }
    
    public void startFetchMap(String mapCode)
    {
       mapId=mapCode; mode=0; worker=new Thread(this); 
       
       busy=true;
       
       worker.start();
    }
    
    public void startSubmit()
    {
        worker=new Thread(this); mode=1;
        
        busy=true;
        
        worker.start();
    }
    
    /**
     * Only acts while busy: it drops the worker reference so the running thread abandons its
     * result at its next check, and it returns to the menu screen at once.
     */
    public void cancelPending()
    {
       if(busy)
       {
           worker=null; canvas.screenState=canvas.menuReturnState;
       
           busy=false;
       }
    }
}
