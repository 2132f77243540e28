package app.core2;

import app.core.SdkFacade;

public abstract class DefaultComponent extends AbstractComponent {

    protected DefaultComponent() {
        // Uses the four-argument constructor, which always passes ready as true; the context is
        // the SDK's application context, which the base constructor reads.
        super(SdkFacade.getContext(), null, null, false);
    }

}
