package org.elneno.cli;

/**
 * ANSI terminal codes for the pages that the CLI renders (page value "ansi").
 */
public class AnsiUtil
{
}
