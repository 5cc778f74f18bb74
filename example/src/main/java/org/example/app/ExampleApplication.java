/*
 * Gives the example module an Application subclass with no behavior.
 */
package org.example.app;

public class ExampleApplication extends android.app.Application {
}
