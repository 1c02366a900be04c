/*
 * The launched activity; it adds nothing to the AbstractBasicActivity it extends.
 */
package com.evsalia.nest;

public class MainActivity extends AbstractBasicActivity {
}
