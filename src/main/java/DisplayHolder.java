/**
 * The records read at start, the player's name for the top scores, and the saving of the scores.
 */
final class DisplayHolder
{
    private GameMID midlet;
    String raceRecord, scoresRecord;
    /** The name put beside a qualifying score; nothing lets the player type one. */
    String playerName = "";

    DisplayHolder(GameMID gm)
    {
        midlet = gm;
    }

    /**
     * Ranks the six top-score slots highest first, each name moving with its score, and writes
     * them with the carried balance as n0@s0/n1*s1~n2^s2(n3)s3!n4#s4%n5&s5$[lastScore].
     */
    void saveScores()
    {
        GameCanvas menu = midlet.gameCanvas;
        for (int i = menu.topScores.length - 1; i > 0; i--)
        {
            for (int j = 0; j < i; j++)
            {
                if (menu.topScores[j] < menu.topScores[j + 1])
                {
                    int score = menu.topScores[j];
                    String name = menu.topScoreNames[j];
                    menu.topScores[j] = menu.topScores[j + 1];
                    menu.topScoreNames[j] = menu.topScoreNames[j + 1];
                    menu.topScores[j + 1] = score;
                    menu.topScoreNames[j + 1] = name;
                }
            }
        }
        char[] separators = {'@', '/', '*', '~', '^', '(', ')', '!', '#', '%', '&', '$'};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < menu.topScores.length; i++)
            sb.append(menu.topScoreNames[i]).append(separators[2 * i]).append(menu.topScores[i]).append(separators[2 * i + 1]);
        sb.append('[').append(menu.lastScore).append(']');
        SaveStore.write(GameDataLoader.STORE, sb.toString());
    }
}
