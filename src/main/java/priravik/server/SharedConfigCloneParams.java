package priravik.server;

/**
 * Constructor arguments a store needs to be cloned (ACT keeps its id in params[0]).
 */
public class SharedConfigCloneParams {
  public Object[] params;
}
