package app.handler

/**
 * Common type of the submarine endpoints (TunnelConfigs).
 */
interface ConfigHandler
