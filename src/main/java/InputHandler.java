/**
 * The trial record: how many games were started, and the unlock state, as playCount@unlockState.
 */
final class InputHandler
{
    private static final String STORE = "trial";
    String keys;
    int playCount, unlockState;

    InputHandler(GameMID gm)
    {
    }

    static String load()
    {
        return SaveStore.read(STORE);
    }

    /**
     * Takes playCount and unlockState from a record; with none both stay 0.
     */
    void setKeys(String s)
    {
        try
        {
            playCount = Integer.parseInt(s.substring(0, s.indexOf('@')));
            unlockState = Integer.parseInt(s.substring(s.indexOf('@') + 1));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void save()
    {
        SaveStore.write(STORE, playCount + "@" + unlockState);
    }
}
