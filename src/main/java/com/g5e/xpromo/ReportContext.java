/*
 * Wraps a nonzero native handle so that report handlers can query store details through native
 * methods.
 */
package com.g5e.xpromo;

final class ReportContext
{
    private final long m_NativeHandle;

    private ReportContext(long _NativeHandle)
    {
        m_NativeHandle = _NativeHandle;
    }

    static ReportContext fromNativeHandle(long _NativeHandle)
    {
        // A zero handle yields null, so callers must null-check the result before querying it.
        return (0 == _NativeHandle) ? null : new ReportContext(_NativeHandle);
    }

    native String getKDStoreTitle();
    native Object getKDStoreRequestNativeHandle();
    native Object getKDStoreProductNativeHandle();
}
