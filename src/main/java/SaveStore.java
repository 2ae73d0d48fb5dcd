import javax.microedition.rms.RecordStore;

/**
 * The game's records, one string to a record store. Without a store name it is the race record
 * that RaceCanvas writes after each payout: the horses' seconds, wins and the race count.
 */
final class SaveStore
{
    private static final String RACE = "race";

    static String read()
    {
        return read(RACE);
    }

    static void write(String text)
    {
        write(RACE, text);
    }

    /**
     * Gives the store's string, or null while nothing is stored.
     */
    static String read(String store)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try
            {
                return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    static void write(String store, String text)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = text.getBytes();
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
