package ch.schiller.persistence.semaserver;

import ch.schiller.commons.ICloneable;
import ch.schiller.ecg.pdms.model.IUnique;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set that is used to lazy load remote objects that are provided by an
 * ID-Set (this way, only the ID needs to be available).
 *
 * @param <T> The type of the objects (must implement {@link IUnique} and are
 *           usually those found in our Patient-tree).
 */
abstract class LazyRemoteSet<T extends IUnique> implements Set<T>, ICloneable<LazyRemoteSet<T>> {
   private static final Logger LOG = LoggerFactory.getLogger(LazyRemoteSet.class);

   private final IUnique parentObject;
   /**
    * These are ids not yet fetched. An id leaves this set once it is loaded, added as an entity or
    * removed. The field is not final because clone replaces it.
    */
   private Set<String> keySet;

   /**
    * These are entities already loaded from the server or added directly. The field is not final
    * so a clone can get its own set.
    */
   private Set<T> entitySet = new HashSet<>();

   // /////////////////////////////////////////////////////////////////////////
   // Constructors & Methods
   // /////////////////////////////////////////////////////////////////////////

   public LazyRemoteSet(IUnique parentObject, Set<String> keySet) {
      this.parentObject = parentObject;
      // use private set that we can manipulate (in order to change the respective entitySet)
      this.keySet = new HashSet<>(keySet);
   }

   /**
    * Fetches every pending key in one pass, one remote call per key. Each key is removed after its
    * attempt, so a later call makes no requests, and a key whose load returned null is gone for
    * good.
    */
   private void loadAllEntities() {
      long start = System.currentTimeMillis();
      Iterator<String> keyIterator = keySet.iterator();

      while (keyIterator.hasNext()) {
         String uuid = keyIterator.next();
         T entity = loadEntity(uuid);
         if (entity != null) {
            setParent(entity, parentObject);
            entitySet.add(entity);
         }
         // Removing through the iterator avoids a ConcurrentModificationException while draining
         // keySet.
         keyIterator.remove();
      }
      long end = System.currentTimeMillis();
      LOG.debug("Fetching sub-objects took {} ms", end - start);
   }

   // ////////////////////////////////////////////////////////////
   // Methods to be implemented by concrete sub-classes
   // ////////////////////////////////////////////////////////////

   protected abstract T loadEntity(String uuid);

   protected abstract void setParent(T object, IUnique parent);

   // ////////////////////////////////////////////////////////////
   // Methods from JAVA Collection interface
   // ////////////////////////////////////////////////////////////

   @Override
   public int size() {
      // Counts pending keys plus loaded entities without any remote call.
      return keySet.size() + entitySet.size();
   }

   @Override
   public boolean isEmpty() {
      // Like size, this makes no remote call.
      return keySet.isEmpty() && entitySet.isEmpty();
   }

   @Override
   public boolean contains(Object o) {
      // Every read of the contents first loads all pending keys; contains then compares entities
      // only, not ids.
      loadAllEntities();
      return entitySet.contains(o);
   }

   @Override
   public Iterator<T> iterator() {
      // The iterator runs over entitySet itself, after all pending keys are loaded.
      loadAllEntities();
      return entitySet.iterator();
   }

   @Override
   public Object[] toArray() {
      loadAllEntities();
      return entitySet.toArray();
   }

   @Override
   public <T> T[] toArray(T[] a) {
      loadAllEntities();
      return entitySet.toArray(a);
   }

   @Override
   public boolean add(T entity) {
      // with a guid given, we expect it NOT to be present in the set (it would not be loaded lazily, then)
      // we need to remove the ID however, so that we never ask the server
      keySet.remove(entity.getId());
      return entitySet.add(entity);
   }

   /**
    * Removes an element (by Object-reference).
    *
    * @param entity the entity to remove (the only important information is the ID)
    * @return true if the entity was deleted from entitySet OR keySet
    */
   @Override
   public boolean remove(Object entity) {
      // The argument must be an IUnique; any other object throws ClassCastException.
      boolean wasPresent = false;
      // remove ID from keyset even when there is no such item, since in that
      // case we will not call the rest service
      wasPresent |= keySet.remove(((IUnique) entity).getId());

      // remove object consistently
      wasPresent |= entitySet.remove(entity);

      return wasPresent;
   }

   @Override
   public boolean containsAll(Collection<?> collection) {
      loadAllEntities();
      return entitySet.containsAll(collection);
   }

   @Override
   public boolean addAll(Collection<? extends T> collection) {
      // remove the IDs of all entities to be added, so that they are never loaded from the server
      for (T entity : collection) {
         keySet.remove(entity.getId());
      }
      // add all entities
      return entitySet.addAll(collection);
   }

   @Override
   public boolean retainAll(Collection<?> c) {
      // retainAll is not supported, so callers must use remove or removeAll instead.
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean removeAll(Collection<?> collection) {
      boolean hasRemoved = false;

      // remove all IDs
      for (Object entity : collection) {
         // Every element must be an IUnique. A non-IUnique element throws ClassCastException after
         // earlier ids have already been removed.
         hasRemoved |= keySet.remove(((IUnique) entity).getId());
      }
      // and use local collection operation
      hasRemoved |= entitySet.removeAll(collection);

      return hasRemoved;
   }

   @Override
   public void clear() {
      // Dropping the pending keys too means nothing is fetched after clearing.
      keySet.clear();
      entitySet.clear();
   }

   // ////////////////////////////////////////////////////////////
   // Generic ICloneable interface
   // ////////////////////////////////////////////////////////////

   @SuppressWarnings({"unchecked"})
   @Override
   public LazyRemoteSet<T> clone() {
      try {
         // This is a shallow copy that shares parentObject. Both collections are replaced so the
         // copies keep separate pending and loaded state. The entities themselves are the same
         // objects.
         LazyRemoteSet<T> lazyRemoteSet = (LazyRemoteSet<T>) super.clone();
         lazyRemoteSet.keySet = new HashSet<>(keySet);
         lazyRemoteSet.entitySet = new HashSet<>();
         // Going through addAll also strips these entities' ids from the copied keySet.
         lazyRemoteSet.addAll(entitySet);
         return lazyRemoteSet;
      } catch (CloneNotSupportedException ex) {
         // should never happen
         throw new UnsupportedOperationException(ex);
      }
   }
}
