package cn.com.quadarix.driver.factory;

import cn.com.quadarix.driver.DriverProtocol;
import cn.com.quadarix.driver.PrintSimulate;

/**
 * 驱动实例创建工厂
 */
public class DriverFactory {
    private static DriverFactory ourInstance = new DriverFactory();

    public static DriverFactory getInstance() {
        return ourInstance;
    }

    private DriverFactory() {
    }

    public DriverProtocol createDriver(PrintSimulate simulate){
        return createDriver(simulate.toString());
    }

    public DriverProtocol createDriver(String simulate){
        // The class name is built from the argument, so a value Foo loads
        // cn.com.quadarix.driver.FooDriver; the name must match exactly, including case.
        String className = "cn.com.quadarix.driver." + simulate
                + "Driver";
        try {
            return (DriverProtocol)Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null if the class is missing, is not a DriverProtocol, or has no accessible
        // no-argument constructor.
        return null;
    }
}
