package almeLin

/** What the GTK overlay host local holds; the host window supplies it. */
interface OverlayHost
