/*
 * Unchecked error for setup failures, thrown by FilesystemImpl.setRoot when the root directory is
 * unusable or cannot be locked.
 */
package edu.melvatix.cs.aqualab.cattle.exception;

public class CattleInitException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public CattleInitException()
    {
        
    }
    
    public CattleInitException(String message)
    {
        super(message);
    }
}
