// Stand-in for the app's dagger component, which is not part of this code; this module reads nothing from it.
package com.fenrorex.universal.dagger.component;

public interface AppComponent {
}
