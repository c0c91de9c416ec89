// Small replacement for the Kohii library (kohii.v1.core.Scope), written for this app.
package kohii.v1.core;

/** How far a volume change reaches. Only the global scope is used by this app. */
public enum Scope {
    /** Every playback of every manager. */
    GLOBAL
}
