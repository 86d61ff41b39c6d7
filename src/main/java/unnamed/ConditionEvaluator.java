package unnamed;

/**
 * Reads the conditions of "if": a word, an operator (=, !, < or >) and a number, as in "choice=1",
 * "money>99", "item12>0" or "member3=1". The words read what the other commands set.
 */
public final class ConditionEvaluator {

    private GameController game;

    public ConditionEvaluator(GameController game) {
        this.game = game;
    }

    public final boolean evaluate(String condition) {
        int at = 0;
        // The first operator character splits the string: "money>99" compares money with 99. A
        // condition with no operator throws StringIndexOutOfBoundsException.
        while ("=!<>".indexOf(condition.charAt(at)) < 0) {
            at++;
        }
        int value = valueOf(condition.substring(0, at));
        int expected = Integer.parseInt(condition.substring(at + 1));
        switch (condition.charAt(at)) {
        case '=': return value == expected;
        case '!': return value != expected;
        case '<': return value < expected;
        // Only '>' is left here.
        default: return value > expected;
        }
    }

    private int valueOf(String word) {
        if (word.startsWith("item")) {
            // An unknown item id throws NullPointerException.
            return Assets.getItem(Integer.parseInt(word.substring(4))).count;
        }
        if (word.startsWith("member")) {
            int id = Integer.parseInt(word.substring(6));
            for (int i = 0; i < game.activeMembers.size(); i++) {
                if (((Combatant) game.activeMembers.elementAt(i)).id == id) {
                    return 1;
                }
            }
            return 0;
        }
        if (word.equals("choice")) return game.choice;
        if (word.equals("random")) return game.randomValue;
        if (word.equals("result")) return game.battleResult;
        if (word.equals("money")) return game.money;
        if (word.equals("party")) return game.activeMembers.size();
        if (word.equals("verified")) return game.verified ? 1 : 0;
        if (word.equals("verify")) return game.verifyCount;
        if (word.equals("last")) return game.lastKey;
        // An unknown word stops the script with an exception instead of reading as 0.
        throw new IllegalArgumentException(word);
    }
}
