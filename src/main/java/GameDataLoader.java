/**
 * The scores record: the top scores and the balance carried between games, as
 * DisplayHolder.saveScores writes them and GameCanvas.parseTopScores reads them.
 */
final class GameDataLoader
{
    static final String STORE = "scores";

    static String load()
    {
        return SaveStore.read(STORE);
    }
}
