// Stand-in for the web framework's bean container of a local scope (the module only passes it around).
package webr.framework.controller;

public class BeanContainer {
}
