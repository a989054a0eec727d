package com.evbebex.sms_bridge;

import androidx.core.content.FileProvider;

/** Serves the generated statement PDFs under the `.saftshare` authority used by StatementShare. */
public class StatementFileProvider extends FileProvider {}
