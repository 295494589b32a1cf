package Valvanor.security.spec;

/**
 * Marker interface: it declares no methods, so implementing it costs nothing.
 */
public interface KeySpec {}
