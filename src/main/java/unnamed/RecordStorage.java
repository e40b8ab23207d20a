/*
 * Saves and loads one byte record per named RecordStore through a lazily created shared instance.
 * A save runs beginWrite, writes through getOutput or the write methods, then commitWrite. A load
 * runs beginRead, reads, then endRead. The buffers live on the one instance, so each sequence must
 * finish before another of the same kind starts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
	private static RecordStorage instance = null;
	
	public static RecordStorage getInstance()
	{
		if(instance == null) return instance = new RecordStorage();
			  else return instance;
	} 	
	
	private RecordStorage(){  }
	private ByteArrayOutputStream writeBuffer;
	private ByteArrayInputStream  readBuffer;
	
	private DataOutputStream dataOut;
	private DataInputStream  dataIn;
	private String storeName;
	
	/**
	 * Opening with create set makes an empty store if none exists. The result is true only when
	 * record 1 returns data, so an empty record counts as absent.
	 */
	public static boolean exists(String key)
	{
		RecordStore recordStore = null;
		byte[] buffer = null;
		try
		{
			recordStore = RecordStore.openRecordStore(key, true);
			if(recordStore==null || recordStore.getNumRecords()<=0)
			{
				if(recordStore!=null) recordStore.closeRecordStore();
				return false;
			}
			buffer = recordStore.getRecord(1);
			
			recordStore.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();
		}
		if(buffer!=null) return true;
		else return false;
	}
	
	public static void delete(String key)
	{
		try
		{
			RecordStore.deleteRecordStore(key);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public final DataOutputStream getOutput()
	{
		return dataOut;
	}
	
	public final DataInputStream getInput()
	{
		return dataIn;
	}
	
	public final void beginWrite(String name)
	{
		writeBuffer = new ByteArrayOutputStream(); 
		dataOut     = new DataOutputStream(writeBuffer);
		storeName   = name;
	}
	
	public final boolean commitWrite()
	{
		RecordStore recordStore = null;
		try
		{
			byte buffer[] = writeBuffer.toByteArray();
			
			if( (recordStore=RecordStore.openRecordStore(storeName, true)) == null )
				return false; 
			
			// record 1 has to exist before it can be set
			if(recordStore.getNumRecords()<=0)
			{
				// In an empty store, a zero-length placeholder takes the first id, 1.
				byte buf[] = {0};
				recordStore.addRecord(buf, 0, 0);
			}
			recordStore.setRecord(1, buffer, 0, buffer.length);
			recordStore.closeRecordStore();
			
			dataOut.close();
			writeBuffer.close();
	        dataOut = null;
	        writeBuffer = null;
			storeName = "";
	        buffer = null;    
	         				
			return true;    
		}catch(Exception e){
			// On failure the buffer and store name are kept, so commitWrite can be called again.
			e.printStackTrace();
			try { if(recordStore!=null) recordStore.closeRecordStore(); }catch(Exception ex){ }
			return false;
		}	
	}
	
	/**
	 * Copies record 1 into memory and closes the store at once. An empty or unopenable store
	 * leaves dataIn as it was, which may be null.
	 */
	public final void beginRead(String name)
	{
		RecordStore recordStore = null;
		try
		{
			if( (recordStore=RecordStore.openRecordStore(name, true)) == null )
				return;
			if(recordStore.getNumRecords()<=0)
			{
				recordStore.closeRecordStore();
				return;
			}
				
			byte[] bArray = recordStore.getRecord(1);	
			recordStore.closeRecordStore();   
			
			readBuffer = new ByteArrayInputStream(bArray);
			dataIn = new DataInputStream(readBuffer);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	public final void endRead()
	{
		try
		{
			dataIn.close();
			readBuffer.close();
			
			dataIn = null;
			readBuffer = null;	
		}catch(Exception e){ e.printStackTrace();}
	}
	
	public final void writeBoolean(boolean value)
	{
		try
		{
			dataOut.writeBoolean(value);
		}catch(Exception ex) {  }
	}
	
	/**
	 * Any failure, including no open input or no data left, returns false; readInt likewise
	 * returns 0, so missing values read as defaults.
	 */
	public final boolean readBoolean()
	{
		boolean b = false;
		try
		{
			b = dataIn.readBoolean();
		}catch(Exception e) {	}
		return b;
	}	
	
	public final void writeInt(int value)
	{
		try
		{
			dataOut.writeInt(value);
		}catch(Exception ex) {   }
	}
	
	public final int readInt()
	{
		int i = 0;
		try
		{
			i = dataIn.readInt();
		}catch(Exception e) {		}
		return i;
	}	
}
