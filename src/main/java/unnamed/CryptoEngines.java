/*
 * Each constant passes its ordinal to ProviderEngine, so the order KEY_FACTORY, KEY_AGREEMENT,
 * CIPHER must match that class's switch.
 */
package unnamed;

/** Engines taken from the first good provider (NativePlatformHandler.getInstance). */
public enum CryptoEngines {
    KEY_FACTORY, KEY_AGREEMENT, CIPHER;

    public final EngineStrategy strategy = new NativePlatformHandler(new ProviderEngine(ordinal()), 30);
}
