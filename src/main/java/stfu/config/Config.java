package stfu.config;

/**
 * stfu's settings.
 */
public class Config {
    private static final Config INSTANCE = new Config();
    /**
     * Stops particles from being created, added, ticked and extracted.
     */
    public boolean disableParticles;

    public static Config get() {
        return INSTANCE;
    }
}
