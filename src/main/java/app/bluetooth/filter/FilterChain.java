package app.bluetooth.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 设备过滤器链，用于对扫描到的蓝牙设备做过滤。
 *
 * @see DeviceFactory
 */
public final class FilterChain {

    /**
     * 过滤器链名称
     */
    private String name;

    /**
     * 过滤器聚合链表
     */
    private List<DeviceFactory> filters;

    /**
     * 默认的过滤器链，内置 {@link DefaultDeviceFactory}
     * @see FilterChain#addFilter(DeviceFactory)
     */
    private static final FilterChain DEFAULT;

    /**
     * 初始化默认的过滤链
     */
    static {
        // Every caller of getDefault shares this instance, which starts with DefaultDeviceFactory
        // as its first filter.
        DEFAULT = new FilterChain("Telink default filter chain");
        DEFAULT.addFilter(DefaultDeviceFactory.getInstance());
    }

    /**
     * @param name 设置 FilterChain name
     */
    private FilterChain(String name) {
        this.name = name;
        this.filters = new ArrayList<>();
    }

    /**
     * 增加自定义的过滤器
     */
    public FilterChain addFilter(DeviceFactory next) {
        // Adding and creating the iterator share one lock. The iterator walks a snapshot taken
        // under that lock, so an add during iteration does not affect it.
        synchronized (this) {
            this.filters.add(next);
        }
        // Returns this, so calls can be chained.
        return this;
    }

    /**
     * @return 遍历需要的 iterator
     */
    public Iterator<DeviceFactory> iterator() {
        synchronized (this) {
            return new ArrayList<>(this.filters).iterator();
        }
    }

    /**
     * @return 返回默认的过滤链，列表中会默认添加 {@link DefaultDeviceFactory}
     */
    public static FilterChain getDefault() {
        return DEFAULT;
    }
}
