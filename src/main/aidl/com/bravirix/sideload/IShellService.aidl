package com.bravirix.sideload;

interface IShellService {
    Bundle runCommand(String command, int timeoutMillis) = 1;

    // The code by which the Shizuku server destroys a user service.
    void destroy() = 16777114;
}
