package iu.ducret.MicrobeJ;

/**
 * The regressions offered in formula columns, as "Result.Name(X,Y)". The names are identifiers,
 * one per entry of ResultFit.FIT_NAME and in the same order, so index i fits with
 * ResultFit.FIT_INDEX[i].
 */
public class Fit {

    /**
     * Data matches these names with their exact case; renaming or moving an entry changes which
     * fit a formula runs.
     */
    public final static String[] FIT_NAME = new String[]{
        "Linear", "Poly2", "Poly3", "Poly4", "Poly5", "Poly6", "Poly7", "Poly8", "Exponential",
        "ExpRecovery", "ExpRegression", "ExpWithOffset", "GammaVariate", "Gaussian", "GaussianNoOffset",
        "Log", "Log2", "Power", "PowerRegression", "Rodbard", "Rodbard2", "InvRodbard"};
}
