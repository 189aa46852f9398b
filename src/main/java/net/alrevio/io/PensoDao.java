package net.alrevio.io;

import java.util.List;

/**
 * Interface for generic DAO classes enabling
 * methods to search, serialize and remove entities.  
 *
 */
public interface PensoDao <T> {	
	/**
	 * The Object arguments of find, findAll and deleteBy are criteria that each implementation
	 * interprets.
	 */
	public T find( Object o) throws PensoDaoException;
	public List<T> findAll( Object o) throws PensoDaoException;
	public void persist( T o) throws PensoDaoException;
	public void persist( List<T> list) throws PensoDaoException;	
	public void delete( T o) throws PensoDaoException;
	public void deleteAll() throws PensoDaoException;
	public void deleteBy( Object o) throws PensoDaoException;
}
