package iu.ducret.MicrobeJ;

/**
 * A bud of a cell: the transversal line across the cell where its width rises along the axis,
 * found as a Septum (Boundary.getBuds); VALUE is the height of that rise.
 */
public class Bud extends Particle {

    /**
     * The first character is dropped whatever it is; an empty septum name gives "b".
     */
    public Bud(Septum septum) {
        // the septum's name with the bud prefix: s2 becomes b2
        super("b" + septum.getName().substring(Math.min(1, septum.getName().length())), septum);
        setProperty("VALUE", septum.value);
    }

    @Override
    public String getTitle() {
        return "Bud";
    }
}
