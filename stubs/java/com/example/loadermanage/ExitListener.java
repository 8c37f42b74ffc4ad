// Stand-in for the loading app's exit callback (com.example.loadermanage), which hands it to
// ExitPopup.show(); only the member that the SDK calls.
package com.example.loadermanage;

public interface ExitListener {
	void onExit();
}
