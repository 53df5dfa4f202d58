/*
 * Base class of the library's services.
 */
package oracle.wh.iobuilder;

/**
 * A service of the library.
 */
public class iobuilderService
{
}
