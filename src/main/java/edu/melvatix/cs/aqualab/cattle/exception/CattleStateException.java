/*
 * Unchecked error for inconsistent storage state, thrown by FilesystemImpl when a report class
 * cannot be resolved or a listing matches more than one file.
 */
package edu.melvatix.cs.aqualab.cattle.exception;

public class CattleStateException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public CattleStateException()
    {
        
    }
    
    public CattleStateException(String message)
    {
        super(message);
    }
}
