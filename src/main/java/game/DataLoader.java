/*
 * Loads game data from binary resources into static arrays that the rest of the program reads.
 * loadConfig must run first, because loadScene seeks in scenes.bin by the offsets it stores.
 * loadScene reads one scene's node links and layers, then calls loadStrings and, when the scene
 * names one, loadKeyTables. loadChoices and loadStyles read their own files. Each reader parses
 * fields in a fixed big-endian order, so any change to a file layout must be matched here field
 * for field.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.ResourceLoader;
import unnamed.ItemData;
import unnamed.SlotData;
import unnamed.Globals;

public final class DataLoader 
{
	private static int 	  	 configCount;
	/**
	 * Byte offset of each scene in scenes.bin, with one more entry than configCount; loadScene
	 * skips to the entry for its flag.
	 */
	private static int[]	 sceneOffsets;
	
	public  static int 		 slotCount;
	public  static short 	 itemCount; 
	public  static short 	 altCount;
	
	private static int 		 pairCount;
	public  static short[] pairFirst;	
	public  static short[] pairSecond;
	private static byte[]	 pairModeA;
	private static byte[]  pairModeB;
	public  static short		headerA;
	public  static short 	headerB;
	public  static short 	headerC;
	public  static short		headerD;
	public  static SlotData[] slots;
	public  static ItemData[] kinds;
	public  static short[][] configLists;
	public  static byte[] modeFlags;
	
	private static int 		sceneFlag; 
	private static int 		sceneKeyIndex;

	public  static int         sceneNodeCount;
	public  static short[]     nodeLinks;	
	public  static short[]     nodeOffsets;	
	
	public  static int          layerCount;	
	public  static short[]      layerIds;
	public  static byte[]       layerSizes;
	public  static  short[][]  layerEntries;
	public  static byte[][][]   layerData;
	
	public  static int[][]  keyTables;
	
	public  static String[][] choiceTexts;	
	private static short[][][] choiceLinks;
	public  static String[] choiceTitles;	
	public  static short[][] choiceTargets;
	public  static int[]    choiceState;
	
	public  static short[][] styleTable; 
	public  static String[]  stringsA;	
	public  static String[]  stringsB;	
	public  static String[]  stringsC;	

	/**
	 * Reads a byte count, count+1 int offsets, four header shorts, three sizes, then count
	 * short-prefixed lists, then a byte-counted table of seven-byte pair records. kinds and slots
	 * are allocated only while null, so a reload keeps them, but Globals.items is replaced each
	 * time. A failure calls Recovery.onLoadError and skips ResourceLoader.close.
	 */
	public static void loadConfig()
	{
		DataInputStream rar = null;
		try
		{
			rar = ResourceLoader.open("config.bin");
			
			sceneOffsets = new int[ (configCount = rar.readUnsignedByte())+1 ];
			for(int i=0;i<sceneOffsets.length;i++)
				sceneOffsets[i] = rar.readInt();
				
			headerA = rar.readShort();  
			headerB = rar.readShort(); 
			
			headerC = rar.readShort();   
			headerD = rar.readShort(); 
			
			slotCount = rar.readShort();	
			itemCount = rar.readShort();  
			altCount  = rar.readShort();  
			Globals.items = new ItemData[itemCount];			
			if(kinds == null)  kinds  = new ItemData[altCount]; 
			if (slots == null) slots  = new SlotData[slotCount];
		  
			configLists = new short[configCount][];
			for(int i=0;i<configCount;i++)
			{
				configLists[i] = new short[rar.readShort()];
				for(int j=0;j<configLists[i].length;j++){
					configLists[i][j] = rar.readShort();
				}
			}		    				
			// The count is a signed byte, so a stored value above 127 becomes negative and the
			// allocation throws into the error handler.
			pairFirst = new short[pairCount = rar.readByte()]; 
		    
		    
			pairSecond = new short[pairCount];
		    pairModeA = new byte[pairCount];	
			modeFlags = new byte[pairCount];
		    pairModeB = new byte[pairCount];  
		    for(int i=0;i<pairCount;i++)
		    {
		    	pairFirst[i] = rar.readShort();   
		    	pairSecond[i] = rar.readShort();  
		    	
		    	pairModeA[i] = rar.readByte();  
		    	modeFlags[i] = rar.readByte(); 
		    	pairModeB[i] = rar.readByte(); 
		    	
		    }
			ResourceLoader.close();
			rar = null;
		}catch(Exception e)
		{
			Recovery.onLoadError();
			e.printStackTrace();
		}
	}	
	
	/**
	 * Must follow loadConfig. The skip comes straight after opening, so sceneOffsets[flag] counts
	 * bytes from the start of scenes.bin. An int and a short after the two leading shorts are read
	 * and discarded, and errors are only printed.
	 */
	public static void loadScene(int flag)
	{	
		int i=0,j=0;	
		DataInputStream rar = null;
		try
		{
		rar = ResourceLoader.open("scenes.bin");
		rar.skip(sceneOffsets[flag]);		
		sceneFlag = rar.readShort();
		sceneKeyIndex = rar.readShort();  
		rar.readInt();	rar.readShort(); 
		
		SceneState.nodeValues = new short[sceneNodeCount = rar.readShort()];   
		int[] temp = new int[sceneNodeCount+1];            
		nodeOffsets = new short[sceneNodeCount+1];          
		SceneState.nodeTimes = new long[sceneNodeCount];             
		
		// Stored offsets are in bytes and each link is a two-byte short, so halving turns them
		// into indices: offsets 0, 6, 10 give nodeOffsets 0, 3, 5 and five links, with node 0
		// owning links 0 to 2. The short cast limits indices to 32767.
		for(i=0;i<temp.length;i++) {
			temp[i] = rar.readInt();                     
			nodeOffsets[i] = (short)(temp[i]>>1);                 
		}
		nodeLinks = new short[temp[sceneNodeCount]>>1];                   
		for(i=0;i<nodeLinks.length;i++) nodeLinks[i] = rar.readShort();            
		
		layerIds  = new short[layerCount = rar.readByte()];             
		
		layerSizes = new byte[layerCount];                 
		layerEntries = new short[layerCount][]; 
		layerData    = new byte[layerCount][][];
		// Each layer has an id and a byte entry count, and each entry has a short plus a byte
		// record count; a record count of 3 reads 27 bytes.
		for(i=0;i<layerCount;i++) 
		{
			layerIds[i]   = rar.readShort();                   
			layerSizes[i]   = rar.readByte();
			layerEntries[i] = new short[layerSizes[i]];
			layerData[i]    = new byte[layerSizes[i]][];
			for(j=0;j<layerEntries[i].length;j++) 
			{
				layerEntries[i][j] = rar.readShort();
				// 9 bytes per record
				layerData[i][j]    = new byte[rar.readByte()*9];
				rar.readFully(layerData[i][j]);
			}
		}
		ResourceLoader.close();        
		temp = null;
		rar = null;
		j = sceneFlag;
		// Strings are requested on every scene load but keep tables already present; key tables
		// are replaced only when the scene's index is not negative.
		loadStrings();
		if(sceneKeyIndex >= 0) loadKeyTables(sceneKeyIndex);		
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * The skip follows the offset table, so m[k] counts bytes from the end of that table, not from
	 * the file start. Each stored length is multiplied by four: a stored 3 gives 12 ints. Only
	 * IOException is caught.
	 */
	private static void loadKeyTables(int k)
	{
		try
		{
			DataInputStream rar = ResourceLoader.open("keyArray.bin");
			short n = rar.readShort();
			int[] m = new int[n+1];		

			for(int i=0;i<m.length;i++)  m[i] = rar.readInt();						
			rar.skip(m[k]);
			short s=0,j=0;
			
			keyTables = new int[s=rar.readShort()][];						
			for(int i=0;i<s;i++)				
			{
				short v = (short)(rar.readShort()<<2);							
				keyTables[i] = new int[v];
				for(j=0;j<v;j++) keyTables[i][j] = rar.readInt();	
			}
			
			ResourceLoader.close();
			rar =  null;m = null;
		}catch(IOException e){  e.printStackTrace(); }
	} 
	
	/**
	 * Sets every choice state to -1, then reads entries in order: target shorts, a title, and for
	 * each text its link shorts before the text itself. The count+1 offset table is read only to
	 * move past it.
	 */
	public static void loadChoices()
	{
		try
		{
		DataInputStream rar = ResourceLoader.open("choice.bin");    
		short choiceCount;
		choiceState = new int[choiceCount = rar.readShort()];
		for(int i=0;i<choiceState.length;i++)
		{
			choiceState[i] = -1;	
		}
		
		int[] n = new int[choiceCount+1];	
		choiceTitles  = new String[choiceCount];	
		choiceTargets = new short[choiceCount][];	
		choiceTexts   = new String[choiceCount][];    
		choiceLinks   = new short[choiceCount][][];
		for(int i=0;i<n.length;i++)                                   
			n[i] = rar.readInt();        
		for(int j=0;j<choiceCount;j++) 
		{
			choiceTargets[j] = new short[rar.readShort()];
			for(int i=0;i<choiceTargets[j].length;i++)
			{
				choiceTargets[j][i] = rar.readShort(); 
			}
			choiceTitles[j] = rar.readUTF();	
			choiceLinks[j] = new short[(choiceTexts[j] = new String[rar.readShort()]).length][];
			for(int i=0;i<choiceTexts[j].length;i++) 
			{
				choiceLinks[j][i] = new short[rar.readShort()];
				for(int k=0;k<choiceLinks[j][i].length;k++)
					choiceLinks[j][i][k] = rar.readShort();
				choiceTexts[j][i] = rar.readUTF();
			}
		}	
		ResourceLoader.close();
		rar = null;
		}catch(IOException e)
		{
			e.printStackTrace();
		}	
	}
	
	public static void loadStyles()
	{
		try
		{
		DataInputStream rar = ResourceLoader.open("CSS.bin"); 	
		// A short row count, each row exactly three shorts.
		styleTable = new short[rar.readShort()][3];
		for(int i=0;i<styleTable.length;i++)	
			for(int j=0;j<3;j++)
				styleTable[i][j] = rar.readShort();
		ResourceLoader.close();
		rar = null;
		}catch(IOException e){  e.printStackTrace();  }	
	}
	
	/**
	 * Reads a short count and count+1 int offsets, then three tables, each a short length followed
	 * by UTF strings. Because each skip starts where the previous table ends, offsets[0] and
	 * offsets[1] act as the byte lengths of tables A and B. Table C needs no skip, since nothing
	 * follows it.
	 */
	public static void loadStrings()
	{		
		DataInputStream rar = null;
		try
		{
			rar = ResourceLoader.open("string.bin");
			int[] offsets = new int[rar.readShort()+1];
		   	for(int i=0;i<offsets.length;i++)
		   		offsets[i] = rar.readInt();
			   	
		   	// tables already loaded are skipped
		   	if(stringsA == null)
			{
				stringsA = new String[rar.readShort()];		    	
				for(int i=0;i<stringsA.length;i++)
					stringsA[i] = rar.readUTF();    
			}
			else rar.skip(offsets[0]);
			
			if(stringsB == null) 
			{
				stringsB = new String[rar.readShort()];   
				for(int i=0;i<stringsB.length;i++)
					stringsB[i] = rar.readUTF();    
			}
			else rar.skip(offsets[1]); 
					
			if(stringsC == null) 
			{
				stringsC = new String[rar.readShort()];   
				for(int i=0;i<stringsC.length;i++)
					stringsC[i] = rar.readUTF();    
			}		
			
			ResourceLoader.close();
			rar = null;
			offsets = null;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
	}

}
