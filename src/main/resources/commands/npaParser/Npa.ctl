/*
 * Npa.ctl: the NPA command catalog read by commands.NpaTranslator.
 *
 * A command name is the path of the BEGIN blocks that lead to it:
 * "Npa.Request.DeviceStatus.Summary" is BEGIN(Npa) BEGIN(Request)
 * BEGIN(BYTE DeviceStatus = ..) BEGIN(BYTE Summary = ..).  A request is
 * written from the statements met on the way (command attribute, else the
 * default after "=").  A packet received is decoded through the Response
 * block: each BEGIN(BYTE name = value) whose byte matches adds its name to
 * the command, and the statements of the leaf block become its attributes.
 *
 * Every command a line of the code sends or decodes is here, with the
 * fields the code sets or reads.  The layout of the NPA header (0xA5,
 * length, flag, command) follows transportImpl.NpaManagementData; the
 * command and sub-command byte values and the field sizes are NOT known
 * from the code: they are placeholders, to be replaced by the device's.
 *
 * Rules the visitors impose:
 * - attributes of one statement after the first are named first.name;
 * - requests list their items in NPA_LOOP_1 (a count byte, then items
 *   from the command attributes "0.x", "1.x", ...);
 * - responses list them in NPA_BLOCK (count byte; attributes "count",
 *   "0.x", "1.x", ...);
 * - a response field gets no default: a default replaces the value read.
 */
BEGIN(Npa)
    BYTE sequenceType = 0xA5
    WORD length = 0

    BEGIN(Request)
        BYTE flag = 0x10

        BEGIN(BYTE DeviceCharacteristics = 0x01)
            BEGIN(BYTE Summary = 0x01) END(Summary)
            BEGIN(BYTE Input = 0x02) END(Input)
            BEGIN(BYTE Output = 0x03) END(Output)
            BEGIN(BYTE Options = 0x04) END(Options)
        END(DeviceCharacteristics)

        BEGIN(BYTE DeviceStatus = 0x02)
            BEGIN(BYTE Summary = 0x01) END(Summary)
            BEGIN(BYTE SuppliesAlerts = 0x02) END(SuppliesAlerts)
            BEGIN(BYTE JamAlerts = 0x03) END(JamAlerts)
            BEGIN(BYTE OutputAlerts = 0x04) END(OutputAlerts)
            BEGIN(BYTE InputAlerts = 0x05) END(InputAlerts)
            BEGIN(BYTE WarningAlerts = 0x06) END(WarningAlerts)
            BEGIN(BYTE ServiceRequiredAlerts = 0x07) END(ServiceRequiredAlerts)
            BEGIN(BYTE OperatorInterventionAlerts = 0x08) END(OperatorInterventionAlerts)
            BEGIN(BYTE Statistics = 0x09) END(Statistics)
            BEGIN(BYTE SuppliesStatus = 0x0A) END(SuppliesStatus)
        END(DeviceStatus)

        BEGIN(BYTE PrinterConfigurationControl = 0x03)
            BEGIN(BYTE ResetPrinter = 0x01) END(ResetPrinter)
            BEGIN(BYTE SelectDeviceStatusAlerts = 0x02)
                BYTE status = All (All = 0xFF, None = 0x00)
                BYTE alert1 = All (All = 0xFF, None = 0x00)
                BYTE alert2 = All (All = 0xFF, None = 0x00)
            END(SelectDeviceStatusAlerts)
            BEGIN(BYTE ResetHostControlledCounter = 0x03) END(ResetHostControlledCounter)
        END(PrinterConfigurationControl)

        BEGIN(BYTE InterpreterCharacteristics = 0x04)
            BEGIN(BYTE Summary = 0x01) END(Summary)
        END(InterpreterCharacteristics)

        BEGIN(BYTE LexmarkExtension = 0xE0)
            BEGIN(BYTE AdapterInformation = 0x01) END(AdapterInformation)
            BEGIN(BYTE AdapterVariables = 0x02)
                BEGIN(BYTE Read = 0x01)
                    NPA_LOOP_1 variables BYTE component BYTE variableId NPA_LOOP_END
                END(Read)
                BEGIN(BYTE Write = 0x02)
                    NPA_LOOP_1 variables BYTE component BYTE variableId NPA_DATA data NPA_LOOP_END
                END(Write)
            END(AdapterVariables)
            BEGIN(BYTE LongAdapterVariables = 0x03)
                BEGIN(BYTE Read = 0x01)
                    NPA_LOOP_1 variables BYTE component BYTE variableId NPA_LOOP_END
                END(Read)
                BEGIN(BYTE Write = 0x02)
                    NPA_LOOP_1 variables BYTE component BYTE variableId NPA_DATA_LONG data NPA_LOOP_END
                END(Write)
            END(LongAdapterVariables)
            BEGIN(BYTE IndexedAdapterVariables = 0x04)
                BEGIN(BYTE Read = 0x01)
                    NPA_LOOP_1 variables BYTE component BYTE variableId BYTE index NPA_LOOP_END
                END(Read)
                BEGIN(BYTE Write = 0x02)
                    NPA_LOOP_1 variables BYTE component BYTE variableId BYTE index NPA_DATA_LONG data NPA_LOOP_END
                END(Write)
            END(IndexedAdapterVariables)
            BEGIN(BYTE BaseCommandExtension = 0x05)
                BEGIN(BYTE DeviceCharacteristics = 0x01)
                    BEGIN(BYTE ExtendedOptionCharacteristics = 0x01) END(ExtendedOptionCharacteristics)
                    BEGIN(BYTE ExtendedRdc = 0x02)
                        BYTE printerLanguage = 0
                        NPA_LOOP_1 locations BYTE locationId NPA_LOOP_END
                    END(ExtendedRdc)
                    BEGIN(BYTE SmartCartridgeCharacteristics = 0x03) END(SmartCartridgeCharacteristics)
                    BEGIN(BYTE SupplyCharacteristics = 0x04) END(SupplyCharacteristics)
                END(DeviceCharacteristics)
            END(BaseCommandExtension)
            BEGIN(BYTE DeviceCapabilities = 0x06) END(DeviceCapabilities)
            BEGIN(BYTE DownloadEmulators = 0x07) END(DownloadEmulators)
            BEGIN(BYTE ExtendedAlerts = 0x08)
                BEGIN(BYTE CurrentStatus = 0x01)
                    NPA_RAW data
                END(CurrentStatus)
                BEGIN(BYTE QueryRegistered = 0x02) END(QueryRegistered)
                BEGIN(BYTE Register = 0x03)
                    NPA_RAW data
                END(Register)
            END(ExtendedAlerts)
            BEGIN(BYTE ExtensionAlerts = 0x09)
                BYTE alert = 0
                     miscellaneous = No MASK 0x01 (Yes = 0x01, No = 0x00)
                     variableChangeRemoteOffline = No MASK 0x02 (Yes = 0x02, No = 0x00)
                     jobAccounting = No MASK 0x04 (Yes = 0x04, No = 0x00)
                     storageDevice = No MASK 0x08 (Yes = 0x08, No = 0x00)
            END(ExtensionAlerts)
            BEGIN(BYTE FrontPanel = 0x0A)
                BEGIN(BYTE MessageAndAttributes = 0x01) END(MessageAndAttributes)
                BEGIN(BYTE ChangeAlertWithAttribute = 0x02)
                    BEGIN(BYTE Enable = 0x01) END(Enable)
                    BEGIN(BYTE Disable = 0x00) END(Disable)
                END(ChangeAlertWithAttribute)
            END(FrontPanel)
            BEGIN(BYTE FrontPanelPushButton = 0x0B)
                BYTE button = 0
            END(FrontPanelPushButton)
            BEGIN(BYTE GetPhysicalPorts = 0x0C) END(GetPhysicalPorts)
            BEGIN(BYTE JobBufferingSummary = 0x0D) END(JobBufferingSummary)
            BEGIN(BYTE MiscellaneousPrinterVariables = 0x0E)
                BEGIN(BYTE FamilyLine = 0x01) END(FamilyLine)
                BEGIN(BYTE ModelType = 0x02) END(ModelType)
                BEGIN(BYTE SoftReset = 0x03) END(SoftReset)
                BEGIN(BYTE SoftContinue = 0x04) END(SoftContinue)
            END(MiscellaneousPrinterVariables)
            BEGIN(BYTE PrinterVariables = 0x0F)
                BEGIN(BYTE Read = 0x01)
                    BYTE flags = RequestText (RequestText = 0x01, NoText = 0x00)
                    BYTE printerLanguage = 0
                    BYTE setting = Default (Default = 0x00, Current = 0x01)
                    NPA_LOOP_1 variables WORD id NPA_LOOP_END
                END(Read)
                BEGIN(BYTE Information = 0x02)
                    BYTE flags = RequestText (RequestText = 0x01, NoText = 0x00)
                    BYTE printerLanguage = 0
                    BYTE scope = AllPossible (AllPossible = 0x00, ValidOnly = 0x01)
                    NPA_LOOP_1 variables WORD id NPA_LOOP_END
                END(Information)
                BEGIN(BYTE Write = 0x03)
                    NPA_LOOP_1 variables WORD id NPA_DATA data NPA_LOOP_END
                END(Write)
            END(PrinterVariables)
            BEGIN(BYTE ReadOverridePrintheadId = 0x10) END(ReadOverridePrintheadId)
            BEGIN(BYTE ReadWriteVariables = 0x11)
                BEGIN(BYTE Read = 0x01)
                    NPA_LOOP_1 variables WORD variableId NPA_LOOP_END
                END(Read)
                BEGIN(BYTE ReadMultiple = 0x02)
                    NPA_LOOP_1 variables WORD variableId NPA_LOOP_END
                END(ReadMultiple)
                BEGIN(BYTE Write = 0x03)
                    NPA_LOOP_1 variables WORD variableId NPA_DATA data NPA_LOOP_END
                END(Write)
                BEGIN(BYTE GetSetMediaType = 0x04)
                    NPA_LOOP_1 trays BYTE id NPA_LOOP_END
                END(GetSetMediaType)
                BEGIN(BYTE RemoteOnlineOffline = 0x05)
                    BYTE request = Online (Online = 0x00, Offline = 0x01)
                    WORD timeToOnline = 0
                END(RemoteOnlineOffline)
            END(ReadWriteVariables)
            BEGIN(BYTE SendCommandToAdapter = 0x12)
                BYTE portId = 0
                NPA_RAW data
            END(SendCommandToAdapter)
            /* by the printer's supply type (LexNpaPrinter._supplyStatusType) */
            BEGIN(BYTE SupplyStatus = 0x13)
                BEGIN(BYTE OptraSC = 0x02) END(OptraSC)
                BEGIN(BYTE OptraColor = 0x03) END(OptraColor)
            END(SupplyStatus)
            /* a piece of a file on the printer's disk (simpleFileIO): length bytes from offset */
            BEGIN(BYTE SimpleFileIO = 0x14)
                BEGIN(BYTE Read = 0x01)
                    BYTE file = JobAccounting (JobAccounting = 0x01)
                    DWORD offset = 0
                    WORD length = 0
                END(Read)
            END(SimpleFileIO)
        END(LexmarkExtension)
    END(Request)

    BEGIN(Response)
        BYTE flag error MASK 0x80 errorType MASK 0x0F (None = 0x00, Command = 0x01, Data = 0x02)

        BEGIN(BYTE DeviceCharacteristics = 0x01)
            BEGIN(BYTE Summary = 0x01)
                NPA_ASCII productName
                NPA_ASCII serialNumber
                BYTE printerRevisionLevel
                NPA_ASCII productRevision
                WORD speedOfPrinter
                BYTE speedUnitsDefinition (PagesPerMinute = 0x00, LinesPerMinute = 0x01, CharactersPerSecond = 0x02)
                BYTE markingTechnology (Laser = 0x00, Inkjet = 0x01, DotMatrix = 0x02, Thermal = 0x03)
                BYTE colorCapabilities (Monochrome = 0x00, Color = 0x01)
                BYTE[4] totalInstalledMemory
                BYTE duplexCapabilities ShortEdgeBinding MASK 0x01 LongEdgeBinding MASK 0x02
            END(Summary)
            BEGIN(BYTE Input = 0x02)
                NPA_BLOCK number
                    BYTE inputId
                    NPA_ASCII description
                    WORD capacity
                    BYTE formCharacteristic
                    BYTE feedType (Manual = 0x00, Automatic = 0x01)
                    BYTE formSize
                NPA_BLOCK_END
            END(Input)
            BEGIN(BYTE Output = 0x03)
                NPA_BLOCK number
                    BYTE outputId
                    NPA_ASCII description
                    BYTE numberOfPositions
                    WORD capacityPerPosition
                    BYTE featuresSupported1 faceUp MASK 0x01 separation MASK 0x02 security MASK 0x04
                         bursting MASK 0x08 collation MASK 0x10 faceDown MASK 0x20 levelSensing MASK 0x40
                    BYTE featuresSupported2 stitching MASK 0x01 binding MASK 0x02 punching MASK 0x04
                         jogging MASK 0x08 additionalOptions MASK 0x80
                NPA_BLOCK_END
            END(Output)
            BEGIN(BYTE Options = 0x04)
                NPA_BLOCK number
                    NPA_ASCII optionName
                NPA_BLOCK_END
            END(Options)
        END(DeviceCharacteristics)

        BEGIN(BYTE DeviceStatus = 0x02)
            BEGIN(BYTE Summary = 0x01)
                BYTE status printerOffline MASK 0x01 powerOnInitialization MASK 0x02
                BYTE alert1 supplyAlert MASK 0x01 paperJamAlert MASK 0x02 outputAlert MASK 0x04 inputAlert MASK 0x08
                BYTE alert2 warningAlert MASK 0x01 serviceRequiredAlert MASK 0x02 operatorInterventionAlert MASK 0x04
            END(Summary)
            BEGIN(BYTE SuppliesAlerts = 0x02)
                NPA_BLOCK number BYTE location BYTE id BYTE alertCode NPA_BLOCK_END
            END(SuppliesAlerts)
            BEGIN(BYTE JamAlerts = 0x03)
                NPA_BLOCK number BYTE location BYTE id BYTE position NPA_BLOCK_END
            END(JamAlerts)
            BEGIN(BYTE OutputAlerts = 0x04)
                NPA_BLOCK number BYTE outputId WORD status NPA_BLOCK_END
            END(OutputAlerts)
            BEGIN(BYTE InputAlerts = 0x05)
                NPA_BLOCK number BYTE inputId WORD status NPA_BLOCK_END
            END(InputAlerts)
            BEGIN(BYTE WarningAlerts = 0x06)
                NPA_BLOCK number BYTE location BYTE id BYTE alertCode NPA_BLOCK_END
            END(WarningAlerts)
            BEGIN(BYTE ServiceRequiredAlerts = 0x07)
                NPA_BLOCK number BYTE location BYTE id BYTE alertCode NPA_BLOCK_END
            END(ServiceRequiredAlerts)
            BEGIN(BYTE OperatorInterventionAlerts = 0x08)
                NPA_BLOCK number BYTE location BYTE id BYTE alertCode NPA_BLOCK_END
            END(OperatorInterventionAlerts)
            BEGIN(BYTE Statistics = 0x09)
                NPA_BLOCK number
                    BYTE type (PageCount = 0x01, PowerOnHours = 0x02)
                    DWORD value
                NPA_BLOCK_END
            END(Statistics)
            BEGIN(BYTE SuppliesStatus = 0x0A)
                WORD number
            END(SuppliesStatus)
        END(DeviceStatus)

        BEGIN(BYTE PrinterConfigurationControl = 0x03)
            BEGIN(BYTE ResetPrinter = 0x01) END(ResetPrinter)
            BEGIN(BYTE SelectDeviceStatusAlerts = 0x02) END(SelectDeviceStatusAlerts)
            BEGIN(BYTE ResetHostControlledCounter = 0x03) END(ResetHostControlledCounter)
        END(PrinterConfigurationControl)

        BEGIN(BYTE InterpreterCharacteristics = 0x04)
            BEGIN(BYTE Summary = 0x01)
                NPA_BLOCK count
                    BYTE logicalUnit
                    NPA_ASCII interpreterName
                    BYTE[4] maxMemory
                    WORD horizontalResolution
                    WORD verticalResolution
                    WORD numFonts
                    BYTE numInputs
                    BYTE numOutputs
                    BYTE features stateSave MASK 0x01 runSimultaneous MASK 0x02 residentFont MASK 0x04
                         fontCard MASK 0x08 downloadFont MASK 0x10
                NPA_BLOCK_END
            END(Summary)
        END(InterpreterCharacteristics)

        BEGIN(BYTE LexmarkExtension = 0xE0)
            BEGIN(BYTE AdapterInformation = 0x01)
                NPA_BLOCK count BYTE portId NPA_BLOCK_END
            END(AdapterInformation)
            BEGIN(BYTE AdapterVariables = 0x02)
                BEGIN(BYTE Read = 0x01)
                    NPA_BLOCK count BYTE component BYTE variableId NAVM_DATA data NPA_BLOCK_END
                END(Read)
                BEGIN(BYTE Write = 0x02)
                    BYTE component BYTE variableId BYTE rc
                END(Write)
            END(AdapterVariables)
            BEGIN(BYTE LongAdapterVariables = 0x03)
                BEGIN(BYTE Read = 0x01)
                    NPA_BLOCK count BYTE component BYTE variableId NAVM_DATA_LONG data NPA_BLOCK_END
                END(Read)
                BEGIN(BYTE Write = 0x02)
                    BYTE component BYTE variableId BYTE rc
                END(Write)
            END(LongAdapterVariables)
            BEGIN(BYTE IndexedAdapterVariables = 0x04)
                BEGIN(BYTE Read = 0x01)
                    NPA_BLOCK count BYTE component BYTE variableId BYTE index NAVM_DATA_LONG data NPA_BLOCK_END
                END(Read)
                BEGIN(BYTE Write = 0x02)
                    BYTE component BYTE variableId BYTE index BYTE rc
                END(Write)
            END(IndexedAdapterVariables)
            BEGIN(BYTE BaseCommandExtension = 0x05)
                BEGIN(BYTE DeviceCharacteristics = 0x01)
                    BEGIN(BYTE ExtendedOptionCharacteristics = 0x01)
                        NPA_RAW data
                    END(ExtendedOptionCharacteristics)
                    BEGIN(BYTE ExtendedRdc = 0x02)
                        NPA_RAW data
                    END(ExtendedRdc)
                    BEGIN(BYTE SmartCartridgeCharacteristics = 0x03)
                        BYTE version
                        NPA_BLOCK count
                            NPA_DATA serialNumber
                            BYTE prebate
                            BYTE refilled
                            BYTE currentlyInstalledCartridge
                        NPA_BLOCK_END
                    END(SmartCartridgeCharacteristics)
                    BEGIN(BYTE SupplyCharacteristics = 0x04)
                        NPA_BLOCK count
                            BYTE id
                            NPA_ASCII description
                        NPA_BLOCK_END
                    END(SupplyCharacteristics)
                END(DeviceCharacteristics)
            END(BaseCommandExtension)
            BEGIN(BYTE DeviceCapabilities = 0x06)
                BYTE capabilities alertResponses MASK 0x01 commandResponses MASK 0x02 basicCommands MASK 0x04
                     passwordSupport MASK 0x08 simpleFileIO MASK 0x10 advancedFileIO MASK 0x20 basicJobBuffering MASK 0x40
            END(DeviceCapabilities)
            BEGIN(BYTE DownloadEmulators = 0x07)
                NPA_BLOCK count
                    BYTE id
                    NPA_ASCII name
                    NPA_ASCII version
                    NPA_ASCII misc
                NPA_BLOCK_END
            END(DownloadEmulators)
            BEGIN(BYTE ExtendedAlerts = 0x08)
                BEGIN(BYTE CurrentStatus = 0x01)
                    NPA_RAW data
                END(CurrentStatus)
                BEGIN(BYTE QueryRegistered = 0x02)
                    NPA_RAW data
                END(QueryRegistered)
                BEGIN(BYTE Register = 0x03) END(Register)
            END(ExtendedAlerts)
            BEGIN(BYTE ExtensionAlerts = 0x09) END(ExtensionAlerts)
            BEGIN(BYTE FrontPanel = 0x0A)
                BEGIN(BYTE MessageAndAttributes = 0x01)
                    NPA_RAW data
                END(MessageAndAttributes)
                BEGIN(BYTE ChangeAlertWithAttribute = 0x02)
                    BEGIN(BYTE Enable = 0x01) END(Enable)
                    BEGIN(BYTE Disable = 0x00) END(Disable)
                END(ChangeAlertWithAttribute)
            END(FrontPanel)
            BEGIN(BYTE FrontPanelPushButton = 0x0B) END(FrontPanelPushButton)
            BEGIN(BYTE GetPhysicalPorts = 0x0C)
                NPA_BLOCK count BYTE printerPort NPA_BLOCK_END
            END(GetPhysicalPorts)
            BEGIN(BYTE JobBufferingSummary = 0x0D)
                BYTE partitionDiskPercent
                BYTE partitionFreePercent
                NPA_BLOCK count
                    BYTE printerPort
                    BYTE bufferingState
                    BYTE bufferingState_POR
                NPA_BLOCK_END
            END(JobBufferingSummary)
            BEGIN(BYTE MiscellaneousPrinterVariables = 0x0E)
                BEGIN(BYTE FamilyLine = 0x01)
                    BYTE family
                END(FamilyLine)
                BEGIN(BYTE ModelType = 0x02)
                    NPA_ASCII model
                END(ModelType)
                BEGIN(BYTE SoftReset = 0x03) END(SoftReset)
                BEGIN(BYTE SoftContinue = 0x04) END(SoftContinue)
            END(MiscellaneousPrinterVariables)
            BEGIN(BYTE PrinterVariables = 0x0F)
                BEGIN(BYTE Read = 0x01)
                    BYTE version
                    NPA_ASCII printerLanguage
                    NPA_RAW data
                END(Read)
                BEGIN(BYTE Information = 0x02)
                    BYTE version
                    NPA_ASCII printerLanguage
                    NPA_RAW data
                END(Information)
                BEGIN(BYTE Write = 0x03)
                    BYTE version
                    NPA_RAW data
                END(Write)
            END(PrinterVariables)
            BEGIN(BYTE ReadOverridePrintheadId = 0x10)
                BYTE LeftId
                BYTE RightId
            END(ReadOverridePrintheadId)
            BEGIN(BYTE ReadWriteVariables = 0x11)
                BEGIN(BYTE Read = 0x01)
                    NPA_BLOCK count WORD variableId NPA_DATA data NPA_BLOCK_END
                END(Read)
                BEGIN(BYTE ReadMultiple = 0x02)
                    NPA_BLOCK count WORD variableId NPA_DATA data NPA_BLOCK_END
                END(ReadMultiple)
                BEGIN(BYTE Write = 0x03)
                    NPA_BLOCK count WORD variableId BYTE returnCode (Success = 0x00, Failure = 0x01, Deferred = 0x02) NPA_BLOCK_END
                END(Write)
                BEGIN(BYTE GetSetMediaType = 0x04)
                    NPA_BLOCK numberOfTrays BYTE trayId NPA_ASCII mediaType NPA_BLOCK_END
                END(GetSetMediaType)
                BEGIN(BYTE RemoteOnlineOffline = 0x05)
                    BYTE result (Accepted = 0x00, Rejected = 0x01)
                END(RemoteOnlineOffline)
            END(ReadWriteVariables)
            BEGIN(BYTE SendCommandToAdapter = 0x12)
                BYTE portId
                NPA_RAW data
            END(SendCommandToAdapter)
            /* laid out as the supply alerts (LexmarkAlert.Extension.Miscellaneous) */
            BEGIN(BYTE SupplyStatus = 0x13)
                BEGIN(BYTE OptraSC = 0x02)
                    NPA_BLOCK numberOfSupplies WORD capacity BYTE currentLevel BYTE numberOfLevels NPA_BLOCK_END
                END(OptraSC)
                BEGIN(BYTE OptraColor = 0x03)
                    NPA_BLOCK numberOfSupplies DWORD currentDotCount DWORD maxDotCount NPA_BLOCK_END
                END(OptraColor)
            END(SupplyStatus)
            /* the file's size, then the bytes read (none past its end) */
            BEGIN(BYTE SimpleFileIO = 0x14)
                BEGIN(BYTE Read = 0x01)
                    DWORD fileSize
                    NPA_RAW data
                END(Read)
            END(SimpleFileIO)
        END(LexmarkExtension)

        BEGIN(BYTE LexmarkAlert = 0xE1)
            BEGIN(BYTE Extended = 0x01)
                NPA_RAW data
            END(Extended)
            /* the extension alerts (Request.LexmarkExtension.ExtensionAlerts), by alert type */
            BEGIN(BYTE Extension = 0x02)
                BEGIN(BYTE Miscellaneous = 0x01)
                    BEGIN(BYTE OptraSC = 0x02)
                        NPA_BLOCK numberOfSupplies WORD capacity BYTE currentLevel BYTE numberOfLevels NPA_BLOCK_END
                    END(OptraSC)
                    BEGIN(BYTE OptraColor = 0x03)
                        NPA_BLOCK numberOfSupplies DWORD currentDotCount DWORD maxDotCount NPA_BLOCK_END
                    END(OptraColor)
                END(Miscellaneous)
                BEGIN(BYTE VariableChangeRemoteOffline = 0x02)
                    BYTE state (Online = 0x00, Offline = 0x01)
                END(VariableChangeRemoteOffline)
                BEGIN(BYTE JobAccounting = 0x03)
                    NPA_RAW data
                END(JobAccounting)
                BEGIN(BYTE StorageDevice = 0x04)
                    BYTE state (Ready = 0x00, Full = 0x01, Missing = 0x02)
                END(StorageDevice)
            END(Extension)
        END(LexmarkAlert)
    END(Response)
END(Npa)
