package websurf.mobile;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's records in the host's record store, so they last across runs. The settings record
 * is one String of comma-separated fields addressed by index; an empty or missing field reads as
 * the caller's default. Save games are whole records stored under their own names.
 */
public final class Storage
{
	private static final String SETTINGS = "settings";

	public static String load()
	{
		try
		{
			return new String(read(SETTINGS), "UTF-8");
		}
		catch(Exception exception)
		{
			return "";
		}
	}

	public static void save(String record)
	{
		try
		{
			write(SETTINGS, record.getBytes("UTF-8"));
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static boolean getFlag(String record, int index, boolean value)
	{
		String field = getField(record, index);
		return field.length() == 0 ? value : field.equals("1");
	}

	public static String setFlag(String record, int index, boolean value)
	{
		return setField(record, index, value ? "1" : "0");
	}

	public static int getInt(String record, int index, int value)
	{
		String field = getField(record, index);
		return field.length() == 0 ? value : Integer.parseInt(field);
	}

	public static String setInt(String record, int index, int value)
	{
		return setField(record, index, String.valueOf(value));
	}

	/**
	 * Orders the values highest first.
	 */
	public static void sort(int[] values)
	{
		for(int i = 1; i < values.length; i++)
		{
			int value = values[i];
			int j = i - 1;
			for(; j >= 0 && values[j] < value; j--)
				values[j + 1] = values[j];
			values[j + 1] = value;
		}
	}

	/**
	 * Replaces the record kept under name, creating its store on the first write.
	 */
	public static void write(String name, byte[] data) throws RecordStoreException
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			if(store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	/**
	 * Throws RecordStoreNotFoundException when nothing was ever written under name.
	 */
	public static byte[] read(String name) throws RecordStoreException
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		try
		{
			return store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	private static String getField(String record, int index)
	{
		int start = 0;
		for(int i = 0; i < index; i++)
		{
			start = record.indexOf(',', start) + 1;
			if(start == 0)
				return "";
		}
		int end = record.indexOf(',', start);
		return end < 0 ? record.substring(start) : record.substring(start, end);
	}

	private static String setField(String record, int index, String value)
	{
		StringBuffer buffer = new StringBuffer(record);
		int start = 0;
		for(int i = 0; i < index; i++)
		{
			int comma = buffer.toString().indexOf(',', start);
			if(comma < 0)
			{
				comma = buffer.length();
				buffer.append(',');
			}
			start = comma + 1;
		}
		int end = buffer.toString().indexOf(',', start);
		buffer.delete(start, end < 0 ? buffer.length() : end);
		buffer.insert(start, value);
		return buffer.toString();
	}
}
