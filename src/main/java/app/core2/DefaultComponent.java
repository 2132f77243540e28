package app.core2;

public abstract class DefaultComponent extends AbstractComponent {

    protected DefaultComponent() {
        // Uses the four-argument constructor, which always passes ready as true.
        super(null, null, null, false);
    }

}
