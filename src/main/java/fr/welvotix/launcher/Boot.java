package fr.welvotix.launcher;

import javafx.application.Application;

/** Point d'entrée : lance l'application JavaFX {@code Main}. */
public final class Boot {
  private Boot() {}
  /**
   * Application.launch creates the JavaFX toolkit, then instantiates and starts Main.
   */
  public static void main(String[] args) { Application.launch(Main.class, args); }
}
