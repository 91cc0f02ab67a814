package ca.weblite.pdfocrx.app.osx;

import ca.weblite.util.ScoobyView;

/**
 * The macOS ScoobyView delegate. OSXMain points ScoobyView at the bundled binary with
 * ScoobyView.setPath; installed as the delegate, this instance runs that binary itself, as
 * ScoobyView forwards only to a delegate other than itself.
 */
public class OSXScoobyViewDelegate extends ScoobyView {
}
