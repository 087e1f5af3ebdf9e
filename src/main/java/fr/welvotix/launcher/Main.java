/*
 * Builds the launcher window and keeps every API and disk call off the JavaFX thread: background
 * starts a daemon thread, and results come back through Platform.runLater. Account state lives in
 * Prefs, whose active username and token feed the session check, the account selector, the mods
 * count and the play flow. refreshSession is the shared path after login, switching, logout and
 * startup. checkSession validates the active token and drops rejected accounts, then showAccounts
 * redraws and refreshMods recounts. The static helpers addAccount, logout, checkSession, play and
 * updateMods touch no controls, so the tests call them directly.
 */
package fr.welvotix.launcher;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Fenêtre du lanceur : statut du serveur, actualités, comptes, jeu, options et notes admin.
 * Les appels à l'API sont synchrones : ils tournent hors du thread JavaFX et reviennent par
 * {@code Platform.runLater}.
 */
public final class Main extends Application {

  private final Api api = new Api();
  private final Label status = new Label("Statut du serveur…");
  private final ListView<Api.Note> news = new ListView<>();
  private final ComboBox<Prefs.Acc> accounts = new ComboBox<>();
  private final Button logout = new Button("Se déconnecter");
  private final Label formTitle = new Label();
  private final Label accountMessage = new Label();
  private final VBox adminBox = new VBox(6);
  private final Label adminMessage = new Label();
  private final Label mods = new Label();
  private final Button play = new Button("Jouer");
  private final ProgressBar bar = new ProgressBar(0);
  private final Label playMessage = new Label();
  /**
   * Written only on the JavaFX thread by refreshSession, then read by showAccounts to show or hide
   * the admin box; starts false, so the box stays hidden until a session check says otherwise.
   */
  private boolean admin;
  /** Vrai pendant que showAccounts remplit le sélecteur : ce n'est pas un choix du joueur. */
  private boolean showing;

  @Override
  public void start(Stage stage) {
    // Must run before anything below reads Prefs (memory, close-on-launch, accounts); the named
    // "profile" parameter is null when it is absent.
    Prefs.configure(getParameters().getNamed().get("profile"));

    news.setPlaceholder(new Label("Chargement des actualités…"));
    news.setCellFactory(list -> new ListCell<>() {
      @Override protected void updateItem(Api.Note n, boolean empty) {
        super.updateItem(n, empty);
        // Cells are reused, so empty ones must clear their text or they would keep showing an old
        // note.
        setText(empty || n == null ? null : noteText(n));
      }
    });
    VBox.setVgrow(news, Priority.ALWAYS);

    // Comptes : sélecteur, déconnexion, formulaire de connexion (ou d'ajout).
    accounts.setConverter(new StringConverter<>() {
      @Override public String toString(Prefs.Acc a) { return a == null ? "" : a.display(); }
      @Override public Prefs.Acc fromString(String s) { return null; }
    });
    accounts.setMaxWidth(Double.MAX_VALUE);
    accounts.setOnAction(e -> {
      Prefs.Acc a = accounts.getValue();
      // Ignores the programmatic fills done by showAccounts and re-picking the already active
      // account, so a refresh cannot trigger another refresh.
      if (!showing && a != null && !a.username().equalsIgnoreCase(Prefs.username())) {
        Prefs.select(a.username());
        refreshSession();
      }
    });
    // The logout request and the refresh both run on the background thread, logout first, so the
    // next account is already active when the session check starts.
    logout.setOnAction(e -> background(() -> { logout(api); refreshSession(); }));
    TextField first = new TextField();
    first.setPromptText("Prénom");
    TextField last = new TextField();
    last.setPromptText("Nom");
    PasswordField password = new PasswordField();
    password.setPromptText("Mot de passe");
    Button login = new Button("Se connecter");
    login.setDefaultButton(true);
    login.setOnAction(e -> {
      // Fields are read on the JavaFX thread before the hand-off; names are trimmed, the password
      // is taken exactly as typed.
      String f = first.getText().trim(), l = last.getText().trim(), p = password.getText();
      accountMessage.setText("Connexion…");
      background(() -> {
        String refused;
        try {
          refused = addAccount(api, f, l, p);
        } catch (Exception ex) {
          // A thrown error, such as a wrong password, becomes the same kind of message as a limit
          // refusal; refused stays null only on success.
          refused = message(ex);
        }
        // Copied into an effectively final variable so the lambda below can capture it.
        String m = refused;
        Platform.runLater(() -> {
          accountMessage.setText(m == null ? "" : m);
          if (m == null) { first.clear(); last.clear(); password.clear(); }
        });
        // Only a successful login triggers a session check; refreshSession starts its own thread.
        if (refused == null) refreshSession();
      });
    });
    accountMessage.setWrapText(true);
    VBox accountBox = new VBox(8, new Label("Comptes"), accounts, logout, new Separator(),
        formTitle, first, last, password, login, accountMessage);
    accountBox.setPrefWidth(250);
    accountBox.setPadding(new Insets(0, 12, 0, 0));

    // Notes admin : publier, supprimer la note sélectionnée.
    TextField version = new TextField();
    version.setPromptText("Version");
    TextArea items = new TextArea();
    items.setPromptText("Éléments de la note, un par ligne");
    items.setPrefRowCount(3);
    Button publish = new Button("Publier la note");
    publish.setOnAction(e -> {
      String v = version.getText().trim();
      // One item per non-blank line, each trimmed; e.g. " a \n\n b" gives ["a", "b"].
      List<String> lines = items.getText().lines().map(String::trim).filter(s -> !s.isEmpty()).toList();
      // The token is read on the background thread when the call runs, so it belongs to whichever
      // account is active at that moment.
      adminCall(() -> api.publishNote(Prefs.token(), v, lines));
    });
    Button delete = new Button("Supprimer la note sélectionnée");
    delete.setOnAction(e -> {
      Api.Note n = news.getSelectionModel().getSelectedItem();
      // No API call is made without a selected note; the note's version identifies what to delete.
      if (n == null) adminMessage.setText("Sélectionnez une note dans la liste.");
      else adminCall(() -> api.deleteNote(Prefs.token(), n.version()));
    });
    adminBox.getChildren().addAll(new Separator(), new Label("Notes du launcher (admin)"), version, items,
        new HBox(8, publish, delete), adminMessage);

    // Options.
    ComboBox<String> memory = new ComboBox<>(FXCollections.observableArrayList("2G", "3G", "4G", "5G", "6G", "7G", "8G"));
    memory.setValue(Prefs.memory());
    memory.setOnAction(e -> Prefs.setMemory(memory.getValue()));
    CheckBox closeOnLaunch = new CheckBox("Fermer le launcher au lancement du jeu");
    closeOnLaunch.setSelected(Prefs.closeOnLaunch());
    closeOnLaunch.setOnAction(e -> Prefs.setCloseOnLaunch(closeOnLaunch.isSelected()));
    CheckBox presence = new CheckBox("Présence Discord");
    presence.setSelected(true);
    // Nothing here stores the choice, and the box starts checked on every launch.
    presence.setOnAction(e -> Discord.setEnabled(presence.isSelected()));
    VBox options = new VBox(10, new Label("Mémoire allouée au jeu"), memory, closeOnLaunch, presence);
    options.setPadding(new Insets(10));

    VBox newsBox = new VBox(8, news, adminBox);
    newsBox.setPadding(new Insets(10));
    TabPane tabs = new TabPane(new Tab("Actualités", newsBox), new Tab("Options", options));
    tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

    // Jeu : mods, progression, bouton Jouer.
    Button updateMods = new Button("Mettre à jour les mods");
    updateMods.setOnAction(e -> background(() -> {
      try {
        updateMods(api, progress());
        Platform.runLater(() -> playMessage.setText("Mods mis à jour."));
      } catch (Exception ex) {
        Platform.runLater(() -> playMessage.setText(message(ex)));
      }
      // Runs after success and failure alike, still on this background thread, because the count
      // needs the network.
      refreshMods();
    }));
    play.setOnAction(e -> onPlay());
    bar.setMaxWidth(Double.MAX_VALUE);
    HBox playRow = new HBox(10, play, playMessage);
    VBox bottom = new VBox(6, new HBox(10, mods, updateMods), bar, playRow);
    bottom.setPadding(new Insets(10, 0, 0, 0));

    Label title = new Label("WelvoTix");
    title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
    VBox top = new VBox(4, title, status);
    top.setPadding(new Insets(0, 0, 10, 0));
    // Arguments are center, top, right, bottom, left: tabs in the middle, accounts on the left, no
    // right pane.
    BorderPane root = new BorderPane(tabs, top, null, bottom, accountBox);
    root.setPadding(new Insets(12));

    stage.setTitle("WelvoTix Launcher");
    stage.setScene(new Scene(root, 920, 620));
    // Filled before the window shows, with admin still false, so the admin box stays hidden until
    // refreshSession answers.
    showAccounts();
    stage.show();

    Discord.start(Discord.APP_ID);
    if (Prefs.discordShown()) discordInvite(stage);
    // Status, news and session each load on their own thread, so none waits on the others.
    background(() -> {
      String s = statusText(api.status());
      Platform.runLater(() -> status.setText(s));
    });
    refreshNews();
    refreshSession();
  }

  // ── Travail hors du thread JavaFX ───────────────────────────────────────

  private static void background(Runnable r) {
    // Daemon threads, so a pending API call does not keep the JVM alive once the window closes.
    Thread t = new Thread(r, "launcher-api");
    t.setDaemon(true);
    t.start();
  }

  /** Progression de l'installateur, reportée sur la barre et le libellé. */
  private Installer.Progress progress() {
    // The installer may call this from its own threads; each update is posted to the JavaFX
    // thread.
    return (f, label) -> Platform.runLater(() -> { bar.setProgress(f); playMessage.setText(label); });
  }

  /** Message lisible d'une erreur (cause d'une tâche parallèle de l'installateur comprise). */
  static String message(Exception e) {
    // Unwraps one ExecutionException level so a failed parallel install task shows its real cause;
    // a null message falls back to toString, which includes the exception's class name.
    Throwable t = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
    return t.getMessage() != null ? t.getMessage() : t.toString();
  }

  // ── Statut et actualités ────────────────────────────────────────────────

  /** Texte du statut : joueurs en ligne / max, hors ligne, ou le message du serveur. */
  static String statusText(Api.Status s) {
    // A non-negative online count means the server answered; e.g. 5 and 20 give "Serveur en ligne
    // : 5 / 20 joueurs".
    if (s.online() >= 0) return "Serveur en ligne : " + s.online() + " / " + s.max() + " joueurs";
    if ("offline".equals(s.state())) return "Serveur hors ligne";
    // Any other state is shown as received, with the server message appended only when it is
    // non-empty.
    return "Serveur (" + s.state() + ")" + (s.message().isEmpty() ? "" : " : " + s.message());
  }

  static String noteText(Api.Note n) {
    // E.g. version "1.2" with an empty date and items ["A", "B"] gives "1.2", then one indented,
    // bulleted line per item.
    StringBuilder b = new StringBuilder(n.version() + (n.date().isEmpty() ? "" : " — " + n.date()));
    for (String i : n.items()) b.append("\n  • ").append(i);
    return b.toString();
  }

  private void refreshNews() {
    background(() -> {
      try {
        List<Api.Note> notes = api.news();
        Platform.runLater(() -> {
          news.getItems().setAll(notes);
          // The placeholder only shows while the list is empty, so this text appears only when the
          // API returned no notes.
          news.setPlaceholder(new Label("Aucune actualité."));
        });
      } catch (Exception e) {
        Platform.runLater(() -> {
          // Cleared so that notes from an earlier load are not shown next to the error.
          news.getItems().clear();
          news.setPlaceholder(new Label("Actualités indisponibles : l'API ne répond pas."));
        });
      }
    });
  }

  // ── Comptes ─────────────────────────────────────────────────────────────

  /** Connecte (ou ajoute) un compte ; renvoie le message de refus, null si accepté. */
  static String addAccount(Api api, String first, String last, String password) throws Exception {
    // A refused login throws from here instead of returning a message; only the account limit
    // comes back as text.
    Api.Login login = api.login(first, last, password);
    String username = login.account().username();
    List<Prefs.Acc> accounts = Prefs.accounts();
    // A username already stored, compared case-insensitively, reconnects without counting against
    // the limit.
    boolean known = accounts.stream().anyMatch(a -> a.username().equalsIgnoreCase(username));
    int max = Prefs.maxAccounts(login.vip());
    // E.g. with two accounts stored and a max of 2 for a non-VIP login, a new third account is
    // refused.
    if (!known && accounts.size() >= max) {
      // The token just issued is handed back to the server, since it will never be stored.
      api.logout(login.token());
      return "Limite atteinte : " + max + " comptes connectés au plus (3 avec un compte VIP).";
    }
    // Stores or refreshes the account and makes it the active one.
    Prefs.setSession(login.token(), username,
        login.account().firstName() + " " + login.account().lastName(), login.vip());
    return null;
  }

  /** Déconnecte le compte actif ; le suivant devient actif. */
  static void logout(Api api) {
    // Must come before clearSession, which drops the token this request needs.
    api.logout(Prefs.token());
    Prefs.clearSession();
  }

  /**
   * Vérifie le compte actif auprès de l'API : met à jour le VIP, retire un compte dont le jeton est
   * refusé (401). Renvoie true si le compte actif est admin.
   */
  static boolean checkSession(Api api) {
    // Loops because each 401 removes the active account and another may take its place; the loop
    // ends when no account remains. Other API statuses and network errors return false at once and
    // keep the account.
    while (!Prefs.username().isEmpty()) {
      String username = Prefs.username();
      try {
        Api.Session s = api.me(Prefs.token());
        // The locally stored VIP flag is replaced by the server's answer.
        Prefs.setVip(username, s.vip());
        return s.admin();
      } catch (Api.ApiException e) {
        if (e.status != 401) return false;
        Prefs.removeAccount(username);
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  /** Après une connexion, une bascule ou au démarrage : vérifie la session, puis les mods. */
  private void refreshSession() {
    background(() -> {
      boolean a = checkSession(api);
      // admin is set before showAccounts reads it, both on the JavaFX thread.
      Platform.runLater(() -> { admin = a; showAccounts(); });
      // Runs after checkSession on the same thread, so the count uses the account left active
      // after any removal.
      refreshMods();
    });
  }

  private void showAccounts() {
    List<Prefs.Acc> list = Prefs.accounts();
    // setAll and setValue both fire the selector's action; this flag makes that handler ignore
    // them.
    showing = true;
    accounts.getItems().setAll(list);
    Prefs.Acc active = list.stream().filter(a -> a.username().equalsIgnoreCase(Prefs.username()))
        .findFirst().orElse(null);
    accounts.setValue(active);
    showing = false;
    // With no active account, the selector and logout button are hidden and the form is titled as
    // a first login.
    show(accounts, active != null);
    show(logout, active != null);
    show(adminBox, active != null && admin);
    formTitle.setText(active == null ? "Connexion" : "Ajouter un compte");
    play.setDisable(active == null);
    Discord.set("Dans le launcher", active == null ? "" : active.display(), false);
  }

  private static void show(Node n, boolean visible) {
    n.setVisible(visible);
    // Unmanaged nodes take no layout space, so hidden ones leave no gap.
    n.setManaged(visible);
  }

  // ── Notes admin ─────────────────────────────────────────────────────────

  private interface Call { void run() throws Exception; }

  /**
   * The news list reloads after success and failure alike, so it matches the server either way.
   */
  private void adminCall(Call call) {
    background(() -> {
      String m;
      try {
        call.run();
        m = "Notes mises à jour.";
      } catch (Exception e) {
        m = message(e);
      }
      String text = m;
      Platform.runLater(() -> adminMessage.setText(text));
      refreshNews();
    });
  }

  // ── Jeu ─────────────────────────────────────────────────────────────────

  /**
   * Parcours « Jouer » du compte actif : maintenance, dossier libre, installation, Java 8, jeton de
   * jeu, lancement et game.pid. Lève IllegalStateException avec le message à afficher.
   */
  static Process play(Api api, Installer.Progress progress) throws Exception {
    // Read once so the maintenance check, run directory, UUID and launch all use the same account,
    // even if the active one changes in the meantime.
    String username = Prefs.username();
    Api.Maint maint = api.maintenance(username);
    // No maintenance answer, or maintenance with allowed true, lets the player through; otherwise
    // the server's message is shown.
    if (maint != null && maint.maintenance() && !maint.allowed()) throw new IllegalStateException(maint.message());
    Path runDir = Prefs.runDirFor(username);
    // Checked before installing, so a run directory held by a running game is not modified.
    if (Prefs.inUse(runDir)) throw new IllegalStateException("Ce compte est déjà en jeu.");
    new Installer(Prefs.gameDir(), runDir, api).install(progress);
    // Looked up only after installing, so a missing Java is reported after the download.
    Path java = GameRunner.findJava8();
    if (java == null) {
      throw new IllegalStateException("Java 8 introuvable : installez-le ou indiquez son chemin (java=) dans les préférences.");
    }
    String gameToken = api.gameToken(Prefs.token());
    // Name-based UUID of "OfflinePlayer:" plus the username, dashes removed: 32 hex digits,
    // identical for the same username on every run.
    String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8))
        .toString().replace("-", "");
    Process game = new GameRunner(Prefs.gameDir(), runDir).launch(username, uuid, java, gameToken);
    // This pid file is what inUse later reads to tell whether the directory is taken.
    Files.writeString(runDir.resolve("game.pid"), String.valueOf(game.pid()));
    return game;
  }

  private void onPlay() {
    // Disabled at once so a second click cannot start another launch; it is re-enabled below on
    // every path except exit.
    play.setDisable(true);
    // Read here, on the JavaFX thread, rather than inside the background task.
    String who = accounts.getValue() == null ? "" : accounts.getValue().display();
    background(() -> {
      try {
        Process game = play(api, progress());
        Discord.set("En jeu", who, true);
        Platform.runLater(() -> playMessage.setText("Jeu lancé."));
        if (Prefs.closeOnLaunch()) {
          // Returning skips the re-enable and the mods refresh, since the application is exiting.
          Platform.exit();
          return;
        }
        // Resets the presence when the game process ends, without blocking this thread.
        game.onExit().thenRun(() -> Discord.set("Dans le launcher", who, false));
      } catch (Exception e) {
        Platform.runLater(() -> playMessage.setText(message(e)));
      }
      Platform.runLater(() -> play.setDisable(false));
      refreshMods();
    });
  }

  /** Met à jour les mods de chaque dossier de jeu libre qui en a besoin. */
  static void updateMods(Api api, Installer.Progress progress) throws Exception {
    for (Path dir : Prefs.allRunDirs()) {
      Installer installer = new Installer(Prefs.gameDir(), dir, api);
      // Each directory gets its own Installer; a directory with nothing outdated triggers no
      // download.
      if (installer.modsOutdated() > 0) installer.updateMods(progress);
    }
  }

  /** Nombre de mods à mettre à jour pour le dossier du compte actif (appelé hors du thread JavaFX). */
  private void refreshMods() {
    String text;
    try {
      // Does network work, so callers run it off the JavaFX thread; only the label update is
      // posted back.
      int n = new Installer(Prefs.gameDir(), Prefs.runDirFor(Prefs.username()), api).modsOutdated();
      text = n == 0 ? "Mods à jour." : n + " mod(s) à mettre à jour.";
    } catch (Exception e) {
      // Any failure, a server error included, is reported as the server being unreachable.
      text = "Mods : serveur injoignable.";
    }
    String t = text;
    Platform.runLater(() -> mods.setText(t));
  }

  // ── Discord ─────────────────────────────────────────────────────────────

  /** Invitation au Discord de la communauté, tant que le joueur ne l'a pas écartée. */
  private void discordInvite(Stage owner) {
    Stage dialog = new Stage();
    dialog.initOwner(owner);
    // Blocks input to the main window only, not to the whole application.
    dialog.initModality(Modality.WINDOW_MODAL);
    dialog.setTitle("Discord WelvoTix");
    Button join = new Button("Rejoindre le Discord");
    join.setOnAction(e -> getHostServices().showDocument(Discord.BUTTON2_URL));
    Button never = new Button("Ne plus afficher");
    // Only this button stores the choice; Close keeps the invitation for the next start.
    never.setOnAction(e -> { Prefs.setDiscordShown(false); dialog.close(); });
    Button close = new Button("Fermer");
    close.setOnAction(e -> dialog.close());
    VBox box = new VBox(14, new Label("Rejoignez la communauté WelvoTix sur Discord !"), new HBox(8, join, never, close));
    box.setPadding(new Insets(20));
    dialog.setScene(new Scene(box));
    dialog.show();
  }
}
