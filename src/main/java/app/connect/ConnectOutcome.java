package app.connect;

/** Result of asking the backend for one server's config: Ready or Failure. */
public abstract class ConnectOutcome {
}
