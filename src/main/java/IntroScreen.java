/**
 * Constructing it makes two GameUtil.nextRandom calls on GameScreen.random and keeps neither
 * result.
 */
public final class IntroScreen {
    public IntroScreen() {
        if (GameUtil.nextRandom(GameScreen.random, 5) == 0) {
            GameUtil.nextRandom(GameScreen.random, 120);
        } else {
            GameUtil.nextRandom(GameScreen.random, 320);
        }

    }
}
