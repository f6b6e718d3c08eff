package unnamed;

/**
 Serializes an object's data to and from a MenuRequest
 */
public interface Persistable {
  
  
  /**
   Read object data from the request
   */
  public abstract String read(MenuRequest request) throws Exception;
  
  
  /**
   Write the object data into the request
   */
  public abstract void write(MenuRequest request) throws Exception;
  
}
