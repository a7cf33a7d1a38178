package app.connect

/** Decides when the dashboard shows the changelog; built by the DI graph and handed on. */
class ChangelogGate()
